/*
 * Loads an AdMob interstitial whose unit id comes from the application's manifest meta-data,
 * tracks its status in an int and shows it only once it has loaded. The constructor runs init,
 * which reads the id and starts the first load. The anonymous AdListener then moves the status
 * through updateState, which stores the value and calls the overridable onStateChanged hook. After
 * the ad is closed it is reloaded when autoReload is set; otherwise the status becomes
 * unavailable. release() drops the references to the ad and the listener.
 */
package syronor.hitpoint.mateki;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager
{
    private Activity activity;
    private InterstitialAd ad;
    private String adUnitId;
    private boolean autoReload = true;

    // AdMobの状態（0:未ロード 1:表示可能 2:利用不可）
    private int state = 0;

    /**
     * These are ad SDK callbacks. After init, every status change goes through updateState, so a
     * subclass overriding onStateChanged sees each one.
     */
    private AdListener listener = new AdListener()
    {
        @Override
        public void onAdClosed()
        {
            Log.d("onAdClosed", "close");
            // インタースティシャル広告終了時、自動的にロードしなおす
            if (ad != null && autoReload) {
                AdRequest adRequest = new AdRequest.Builder().build();
                ad.loadAd(adRequest);

                // A reload is now in flight, so the status goes back to 0 until onAdLoaded moves
                // it to 1.
                state = 0;
            } else {
                state = 2;
            }
            // state was already assigned above, so this call stores the same value again; its
            // purpose is to fire the onStateChanged hook.
            updateState(state);
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            // A failed load marks the ad unavailable (2), and nothing here retries, so show()
            // stays a no-op after this.
            updateState(2);
        }

        @Override
        public void onAdLoaded()
        {

            updateState(1);
        }
    };

    public InterstitialAdManager(Activity activity, boolean autoReload)
    {
        init(activity, autoReload);
    }

    // 初期化
    // admobのidを読み込む
    private void init(Activity activity, boolean autoReload)
    {
        this.activity = activity;
        // The empty default means a failed meta-data lookup leaves ad null, and show() then does
        // nothing.
        adUnitId = "";
        this.autoReload = autoReload;
        state = 0;

        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                               activity.getPackageName(),
                               PackageManager.GET_META_DATA).metaData;
            adUnitId = metaData.getString("ADMOB_INTERSTITIAL_ID");
        } catch (PackageManager.NameNotFoundException e) {
            // This is set directly rather than through updateState, so onStateChanged is not
            // called for this failure.
            state = 2;
        }

        if (!adUnitId.equals("")) {
            // インタースティシャル広告をロードする
            ad = new InterstitialAd(activity);
            ad.setAdUnitId(adUnitId);
            ad.setAdListener(listener);

            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }

    private void updateState(int newState)
    {
        Log.d("stateCheck", "state" + newState);
        state = newState;
        onStateChanged(newState);
    }

    // インタースティシャル広告の表示
    public void show()
    {
        // Both checks are needed: state 1 comes from our listener, and isLoaded asks the SDK
        // itself.
        if (ad != null && state ==1) {
            Log.d("interstitial", "show");
            if (ad.isLoaded()) {
                ad.show();
            }
        }
    }

    // 状態が変わったときに呼ばれる
    public void onStateChanged(int newState)
    {
    }

    /**
     * After this, ad is null, so any later show() call returns without drawing anything.
     */
    public void release()
    {
        // インタースティシャル広告を破棄する
        if (ad != null) {
            ad = null;
        }
        if (listener != null) {
            listener = null;
        }
    }
}
