/*
 * Runs one HTTP GET or POST as an AsyncTask and hands the response body to an overridable
 * onResult. The constructor prepares the connection in setUp, with timeouts and the WebView
 * user-agent string. POST parameters are added with addParam before execute. doInBackground runs
 * onPrepare, then getData or postData depending on the post flag, saves the body in result and
 * disconnects. onPostExecute then calls cancelTask and onResult(result) on the UI thread. Each
 * instance serves a single request, because the connection is dropped afterwards.
 */
package game.syronor.billing.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import game.syronor.billing.FormEncoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpTask extends AsyncTask<String, Void, Long> {

    /**
     * Filled on the background thread and read in onPostExecute. It stays "" until a request has
     * finished.
     */
    public String result = "";
	Context context;
    // 接続先URL
    String url;
    HttpURLConnection connection;
    boolean post;
    // パラメータ引数(ポスト用)
    HashMap<String, String> params;
    // 情報の設定
    public HttpTask(Context context, String url, boolean isPost) {
        super();
    	this.post = isPost;
    	this.context = context;
        this.url = url;
        // params has no initial value, so the constructor always creates an empty map here.
        if(params == null)params = new HashMap<String, String>();
        setUp();

    }

    // 非同期処理（通信処理をおこなう）
    @Override
    protected Long doInBackground(String... params) {
    	Log.i("httpres","doInBackground");

        // Runs on the background thread, before the request is sent.
        onPrepare();
        String body;
    	if(post){
	        body = postData();
	    }else{
	        body = getData();
    	}
        result = body;
    	Log.i("httpres","miss");
        disconnect();
        return null;
    }

    // バックグランド処理が完了し、通信終了後に呼び出される
    @Override
    protected void onPostExecute(Long result) {
    	Log.i("httpres","onPostExecute");
        // onPostExecute runs on the UI thread, so onResult overrides may update views.
        cancelTask();
        onResult(this.result);
    }
    
    // 通信結果を受け取る（サブクラスで実装）
    public void onResult(String response) {
		
	}
    

	/**
	 * cancel(true) may interrupt the background thread while a request is in progress.
	 */
	public void cancelTask(){
    	cancel(true);
    }
    // 通信前の準備処理
    public void onPrepare(){
    	
    }
    
    public void addParam(String key,String item){
    	if(params == null)params = new HashMap<String, String>();
    	params.put(key, item);
    }
    
    /**
     * Creates the connection object without sending anything. Any earlier connection is dropped
     * first.
     */
    public void setUp() {


        disconnect();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Connect and read each time out after 10000 ms.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
         //ユーザーエージェントの設定。
        String userAgent = new WebView(context).getSettings().getUserAgentString();
        // The user-agent string is read from a throwaway WebView, so requests carry the same agent
        // as the device's web views.
        connection.setRequestProperty("User-Agent", userAgent);

    }
    // HTTP接続を切る
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    // GETで通信
    public String getData() {
    	String res = "";

        // GETの場合のHTTP設定
        try {
        	Log.i("httpres", "getData: try");
            connection.setRequestMethod("GET");
            connection.connect();
            // Status codes below 400 count as success. Any other status returns "".
            if(connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
            {
            	Log.i("httpres","getData: access "+connection.getResponseCode());
                // データを受信するためのストリーム
                InputStream in = connection.getInputStream();
                // InputStreamReaderを利用してBufferedReaderを作成する（まとめてデータを読み込むため）
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // StringBuilderを使って受信したデータを文字列に連結する
                final StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line terminators, so a body "a\nb" is returned as "ab".
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                // StringBuilderに追加したデータを文字列に変換
                res = sb.toString();
                // クローズ処理
                in.close();
                }
        } catch (IOException e) {
        	// A failed GET returns "", which callers cannot tell apart from an empty reply.
        	Log.d("httpres", "error: " + e);
        }
       return res;
    }

    // POSTでデータを送信する
    public String postData() {
    	String res = "";


        // POST用のHTTP設定
        try {
        	Log.i("httpres", "postData: try");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // POSTするデータ
            // The form body is always sent as UTF-8 bytes.
            byte[] data = FormEncoder.encode(params).getBytes("UTF-8");
            // Httpメッセージボディの送信
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(data);
            os.close();

            // getOutputStream has already opened the connection, so this call adds nothing more.
            connection.connect();
            if(connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
            {
            	Log.i("httpres","postData: access "+connection.getResponseCode());
                // データを受信するためのストリーム
                InputStream in = connection.getInputStream();
                // InputStreamReaderを利用してBufferedReaderを作成する（まとめてデータを読み込むため）
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                // StringBuilderを使って受信したデータを文字列に連結する
                final StringBuilder sb = new StringBuilder();
                String line = null;
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                // StringBuilderに追加したデータを文字列に変換
                res = sb.toString();
                // クローズ処理
                in.close();
            }
            
        } catch (IOException e) {
        	Log.i("httpres", "error: " + e.getMessage());
        	e.printStackTrace();
        	// A failed POST returns the text "IOException" rather than "".
        	res = "IOException";

        }
       return res;
    }


}
