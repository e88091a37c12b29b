/*
 * Starts its request on a new thread from the constructor, so the callbacks a subclass overrides
 * are the ones that run. Both callbacks run back to back in one UI-thread task, onEulaLoaded
 * first.
 */
package game.syronor.eula2;

import android.app.Activity;

/**
 * 利用規約ページの取得
 * Asks the publisher's web host for the EULA pages newer than the stored versions, as soon as it
 * is made. The reply ("eula_ver=X_Y,..." and the pages, or "eula_ver=99999999" when nothing is
 * new) reaches onEulaLoaded on the UI thread, null when the server could not be reached; then
 * onEulaDone follows.
 */
public class EulaFetcher {

    public EulaFetcher(final Activity activity, final String storedVersions) {
        new Thread(new Runnable() {
            public void run() {
                // Only this thread blocks; get returns null on any failure, and that null is
                // passed on unchanged.
                final String html = HtmlFetcher.get(HtmlFetcher.HOST + "/eula/eula", storedVersions);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onEulaLoaded(html);
                        onEulaDone();
                    }
                });
            }
        }).start();
    }

    public void onEulaLoaded(String html) {
    }

    public void onEulaDone() {
    }
}
