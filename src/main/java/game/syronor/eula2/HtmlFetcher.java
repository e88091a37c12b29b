/*
 * Fetches the consent pages on a thread that the constructor starts, then hands the text to
 * callbacks on the UI thread. The base callbacks do nothing, so subclasses override them. The
 * static get does the HTTP work and is shared with EulaFetcher, which asks for another path on the
 * same host.
 */
package game.syronor.eula2;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 同意確認ページの取得
 * Asks the publisher's web host for the consent pages newer than the stored versions, as soon as
 * it is made. The reply ("page_ver=X_Y,..." and the pages, or "page_ver=99999999" when nothing is
 * new) reaches onConnected on the UI thread, null when the server could not be reached; then
 * onConsentLoaded follows.
 */
public class HtmlFetcher {
    static final String HOST = "https://www.game-publisher.example";

    public HtmlFetcher(final Activity activity, final String storedVersions) {
        new Thread(new Runnable() {
            public void run() {
                final String html = get(HOST + "/eula/consent", storedVersions);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onConnected(html);
                        onConsentLoaded();
                    }
                });
            }
        }).start();
    }

    public void onConnected(String html) {
    }

    public void onConsentLoaded() {
    }

    /** GETs address?ver=versions; the body in UTF-8, or null on any failure. */
    static String get(String address, String versions) {
        try {
            // The stored list is URL-encoded, so "3_ja,2_en" is sent as ver=3_ja%2C2_en, and an
            // empty list as just ver=.
            URL url = new URL(address + "?ver=" + URLEncoder.encode(versions, "utf-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            try {
                // Any status other than 200 counts as failure and gives null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                in.close();
                return out.toString("utf-8");
            } finally {
                // The finally block disconnects on every path: the null return, the body return
                // and a thrown exception.
                conn.disconnect();
            }
        } catch (Exception e) {
            // Catching Exception turns malformed URLs, I/O errors and encoding errors alike into
            // null.
            return null;
        }
    }
}
