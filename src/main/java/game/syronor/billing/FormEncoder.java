/*
 * Posts form-encoded parameters over HttpURLConnection. send runs post in an AsyncTask and hands
 * its ServerResponse to the callback in onPostExecute. encode builds the request body, read drains
 * a stream into a UTF-8 string, and isOnline checks connectivity. Failures never throw to the
 * caller: they come back as a response with success false and the error text as body.
 */
package game.syronor.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form posts to the billing servers: encodes the parameters, sends them off the UI thread and
 * hands the reply to the callback on the UI thread.
 */
public class FormEncoder {

    public interface ResponseCallback {
        public void onResponse(ServerResponse response);
    }

    public static class ServerResponse {
        /**
         * post sets both fields on every path, so body is never null after a send.
         */
        public boolean success;
        public String body;
    }

    // application/x-www-form-urlencoded, UTF-8
    public static String encode(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Null params give an empty body, so post still sends a POST, with zero bytes.
        if (params == null) {
            return "";
        }
        try {
            // Pairs follow HashMap order, which is unspecified. For example, {"a":"x y","b":null}
            // encodes as "a=x+y&b=", in either order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * POSTs params to url. headers (may be null) are added to the request. The callback always
     * gets a response: success is false on a status of 400 or more or a failed connection.
     */
    @SuppressWarnings("deprecation")
    public static void send(final Activity activity, final ResponseCallback callback, final String url,
            final HashMap<String, String> headers, final HashMap<String, String> params) {
        // doInBackground runs off the UI thread; onPostExecute runs on the UI thread.
        new AsyncTask<Void, Void, ServerResponse>() {
            @Override
            protected ServerResponse doInBackground(Void... unused) {
                return post(url, headers, params);
            }

            @Override
            protected void onPostExecute(ServerResponse response) {
                // With a null callback the response is dropped.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        }.execute();
    }

    private static ServerResponse post(String url, HashMap<String, String> headers, HashMap<String, String> params) {
        ServerResponse response = new ServerResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read timeouts; a timeout is an IOException and ends in the
            // catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type entry in headers replaces it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            OutputStream os = connection.getOutputStream();
            os.write(encode(params).getBytes("UTF-8"));
            // The body is written and closed before getResponseCode, which is what sends the
            // request.
            os.close();

            int status = connection.getResponseCode();
            // For example, 200 or 302 counts as success, while 404 fails and its body comes from
            // the error stream.
            response.success = status < HttpURLConnection.HTTP_BAD_REQUEST;
            InputStream in = response.success ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when there is no error body; the body is then "".
            response.body = in == null ? "" : read(in);
        } catch (IOException e) {
            Log.d("FormEncoder", "error: " + e);
            response.success = false;
            // The body becomes the exception's text, such as a timeout message.
            response.body = String.valueOf(e);
        } finally {
            if (connection != null) {
                // Runs on both paths, so the connection is always released.
                connection.disconnect();
            }
        }
        return response;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // The stream is closed here, after it reaches end of stream, not by post.
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
