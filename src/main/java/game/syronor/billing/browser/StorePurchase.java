/*
 * Checks a user's pending payments with a server, then opens the store page in a browser once
 * nothing is owed. startPayment saves the item code and runs checkPayment. checkPayment sends a
 * GET request with the package name and user id through an HttpTask and parses the colon-separated
 * reply. A well-formed reply goes to onPaymentResult, which opens the store, calls onDone, or
 * splits the lists for onPaymentDetails. A malformed reply, or no network, goes through
 * reportError to onPaymentError. The public ready flag carries state from one result to the next.
 */
package game.syronor.billing.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import game.syronor.billing.http.HttpTask;

public class StorePurchase{

    private Activity activity;
    private HttpTask httpTask;
	private String itemCode;

	/**
	 * Starts true. A matching zero result opens the store and clears this flag, so the next
	 * matching zero result calls onDone instead. Every other result sets the flag back to true.
	 */
	public boolean ready;

	private String prevCode;

	private String userId;

	private String packageName;
    public StorePurchase(Activity activity,String item,String userid){
    	this.activity = activity;
    	ready = true;
    	prevCode = item;
    	userId = userid;
    	packageName = activity.getPackageName();
    }
	
	/**
	 * The item code, package name and user id are appended as query parameters, and the page is
	 * opened with ACTION_VIEW. itemCode must already be set by startPayment.
	 */
	private void openStore(){


		String storeUrl = "https://billing.game-store.example/app/item/store.php?item_code="+itemCode+"&pname="+packageName+"&u_id="+userId;
		Log.i("StoreBrowser",storeUrl);
        Uri uri = Uri.parse(storeUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

		
	}
	
	
	public void onPaymentDetails(int paid,String[] items,String allItems,String[] spareDB){
		//支払いが行っている場合.
	}
	
	/**
	 * Example: onPaymentResult(0, prevCode, "") with ready true and a non-empty itemCode opens the
	 * store. Called again with ready now false, it calls onDone. A non-zero count, different items
	 * or non-empty spares go to onPaymentDetails.
	 */
	public void onPaymentResult(int paid,String items4,String spareDB){
		if(paid == 0 && items4.equals(prevCode) && spareDB.equals("")){
			//0の場合続いて返す.
			if(ready && !itemCode.equals("")){
				ready = false;
				openStore();
			}else{
				ready = true;
				onDone();
			}
		}else{
			// Splitting an empty string gives a one-element array holding "", so onPaymentDetails
			// never receives a zero-length array.
			String[] items = items4.split(",", 0);
			String[] spares = spareDB.split(",", 0);
			ready = true;
			onPaymentDetails(paid,items,items4,spares);
		}
	}
	
	public void onPaymentError(String str){
		//アイテムを取得中にエラーが発生した場合.
	}
	
	public void onDone(){
		//未処理の支払いがない場合に呼ばれる.
		
	}

	
	public void checkPayment(){
		//レシート付与判定を行う.
    	if(httpTask != null){
    		// A cancelled AsyncTask does not reach onPostExecute, so an earlier check's reply is
    		// not delivered once a new check starts.
    		httpTask.cancelTask();
    		httpTask = null;
    	}
    	//アイテム支払い状況処理(u_id=ユーザーID,pname=パッケージ名)を実行.
		String cgi = "https://billing.game-store.example/app/item/paymentcheck.php?pname="+packageName+"&u_id="+userId;
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    if(networkInfo != null && networkInfo.isConnected()){
	    	//インターネットに接続可能. 
	        httpTask = new HttpTask(activity,cgi,false){
	        	@Override
	        	public void onResult(String response){
	        		
	        		boolean exec = true;
	        		String items = "";
	        		String spares = "";
        			// Reply format is code[:segment[:segment]]. Example: "0:DATAOK1,a,b" gives
        			// code 0 and items "DATAOK1,a,b", with the marker kept. A bare "2" gives
        			// onPaymentResult(2, "", "").
        			String[] result = response.split(":", 0);
        			int resultlength = result.length;
        			int code = parseCode(result[0]);
        			if(code != -1){
        				if(resultlength > 1){
	        				// A first segment marked DATAOK1 is the item list and may be followed
	        				// by a DATAOK2 spares segment. A lone DATAOK2 segment is the spares
	        				// list with no items. Any other text in these positions is reported
	        				// with the whole reply.
	        				if(result[1].indexOf("DATAOK1") != -1){
	            				items = result[1];
	        					if(resultlength > 2){
		            				if(result[2].indexOf("DATAOK2") != -1){
		            					spares = result[2];
		            				}else{
		            					//届いた値がありえない場合はエラーを発生する.
		            					reportError(response);
		            					exec = false;
		            				}
		            			}
	        				}else if(result[1].indexOf("DATAOK2") != -1){
								spares = result[1];
	        				}else{
	        					//届いた値がありえない場合はエラーを発生する.
	        					reportError(response);
	        					exec = false;
	        				}
        				}
        			}else{
        				//届いた値がありえない場合はエラーを発生する.
        				reportError(response);
        				exec = false;
            		}
	        		if(exec){
	        			onPaymentResult(code,items,spares);
	        		}
	        	}

	        };
	        httpTask.execute("start");
	        
	    }else{
        	reportError("NOTACCESS");
	    }
	}
	
    /**
     * Returns -1 for anything Integer.parseInt rejects, such as "" or "abc". Because -1 marks
     * failure, a reply whose code is literally -1 is rejected too.
     */
    public int parseCode(String code){
    	int ret;
		try{
			ret = Integer.parseInt(code);
		}catch (NumberFormatException e){
			ret = -1;
		}
    	return ret;
    }
	
	public void startPayment(String item){
		itemCode = item;
		//コードチェック.
		checkPayment();
	}
	
	public void reportError(String errorstr){
    	//エラーが発生したことを報告する.
		onPaymentError(errorstr);
    }
    

}
