/*
 * Runs the game as the main activity. onCreate picks GameView before Ice Cream Sandwich and
 * GameView2 from then on, takes the engine from that view, and routes pause, resume and key events
 * to it. loadPageUrl can swap in a WebView, held in a FrameLayout with a button, as the content
 * view, and closeWebView swaps the game view back. Billing and sub-activity results land in public
 * fields such as busy, resultMessage, responseText, lastResponse, waitDelay and resultString.
 * createViews must run after the game view exists, and saveData needs the editor that initBilling
 * creates.
 */
package syronor.hitpoint.mateki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import game.syronor.banner.AdBanner;
import game.syronor.billing.gplay.GplayBilling;
import game.syronor.billing.gplay.PurchaseBase;
import game.syronor.billing.gplay.inapp.PrefStore;

public class Mateki_Android extends Activity {

    public GameView primaryView = null;
    public GameView2 secondaryView = null;

    public GameEngine engine = null;

    /**
     * 0 means primaryView (GameView) is in use and 1 means secondaryView (GameView2); onCreate
     * sets it once from the SDK level.
     */
    public int layoutMode;

    public String inAppItems = "";
    public int itemCount = 0;
    public String itemNames = "";
    public String notifyNames = "";

    /**
     * Every billing callback clears this, and onActivityResult clears it for request codes 0 and
     * 1, except when a code-0 reply leads to onStart or failWith.
     */
    public boolean busy = false;
    public String resultMessage = null;
    public String responseText = null;
    public String lastResponse = null;

    /**
     * Holds the code passed to onBillingResult, or (waitLevel + 1) * 500 in the debug branch of
     * onBillingMessage.
     */
    public int waitDelay = 0;

    public int retryCount = 0;
    public boolean finished = false;
    public boolean pageLoadRequested = false;

    FrameLayout container = null;
    WebView webView = null;
    public Handler handler = new Handler();

    /**
     * True while the WebView container is the content view; onKeyDown checks it to send paging and
     * back presses to the page.
     */
    boolean webActive = false;

    public InterstitialAdManager interstitial = null;
    public boolean ready = false;
    public boolean refreshRequested = false;

    private boolean autoReloadAds = true;
    private boolean adsEnabled = false;

    private Tracker tracker = null;

    public AdBanner adBanner;

    public String savedData;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Returns false when there is no active network instead of failing on a null NetworkInfo.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            return false;
        }
    }

    private void initInterstitial() {
        // ready is lowered before each new manager is built.
        ready = false;

        // autoReloadAds is fixed at construction, and state changes are ignored here.
        interstitial = new InterstitialAdManager(this, autoReloadAds) {
            @Override
            public void onStateChanged(int state) {}
        };
    }

    private void releaseInterstitial() {
        if (interstitial != null) {
            interstitial.release();
            interstitial = null;
        }
    }

    private void initTracker() {
        // The tracker is configured from R.xml.analytics and sends one app-view hit when the
        // activity is created.
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        tracker.setScreenName("syronor.hitpoint.mateki");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void clearTracker() {
        tracker = null;
    }
    

    public void initBilling() {
        // The preference file is named after the package; DLDATA holds the data last passed to
        // saveData.
        prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        savedData = prefs.getString("DLDATA", "");

        // Above SDK 7, GplayBilling is used and each of its callbacks runs the superclass handling
        // before forwarding here; older platforms use PurchaseBase, whose callbacks only forward.
        if(Build.VERSION.SDK_INT > 7) {
            billingHelper = new GplayBilling(this, savedData) {
                @Override
                public void onDone() {
                    super.onDone();
                    Mateki_Android.this.onBillingNoUpdate();
                }

                @Override
                public void onDetails(int code, String[] array, String value, String[] array2) {
                    super.onDetails(code, array, value, array2);
                    Mateki_Android.this.onBillingResult(code, array, value, array2);
                }

                @Override
                public void onError(String value) {
                    super.onError(value);
                    Mateki_Android.this.onBillingMessage(value);
                }

            };
           
        } 
        else {
            billingHelper = new PurchaseBase(this, savedData) {
                @Override
                public void onDone() {
                    Mateki_Android.this.onBillingNoUpdate();
                }

                @Override
                public void onDetails(int code, String[] array, String value, String[] array2) {
                    Mateki_Android.this.onBillingResult(code, array, value, array2);
                }

                @Override
                public void onError(String value) {
                    Mateki_Android.this.onBillingMessage(value);
                }

            };
        }
    }

    protected void onBillingResult(int code, String[] array, String value, String[] array2) {
        busy = false;
        int i = 0;

        // The billing code is stored unchanged in waitDelay.
        waitDelay = code;
        try {
            // Items are appended only when the returned data differs from what was last saved, so
            // receiving the same data again adds nothing.
            if (!value.equals(savedData)) {
                // Index 0 is skipped: with itemNames empty and array {"h","a","b"} the loop builds
                // "a,b". This method never resets itemNames or notifyNames, so entries from
                // earlier calls stay in front.
                for (i = 1; i < array.length; i++) {
                    itemNames = itemNames.equals("") ? array[i] : itemNames + "," + array[i];
                }
            }

            for (i = 1; i < array2.length; i++) {
                notifyNames = notifyNames.equals("") ? array2[i] : notifyNames + "," + array2[i];
            }

            // Saving comes after both loops, so an exception there or on a null value skips
            // saveData and leaves resultMessage unchanged.
            saveData(value);
            resultMessage = notifyNames;
        } catch (Exception e) {

        }
    }

    protected void onBillingMessage(String message) {
        busy = false;
        resultMessage = "";
        // Both responseText and lastResponse receive the message text, and resultMessage is set to
        // empty rather than null, unlike in onBillingNoUpdate.
        responseText = message;
        lastResponse = responseText;

        // In debug mode an unfinished purchase is reported as a result after a delay
        if (engine.debugCode == 3339) {
            if (!engine.flags.active) {
                busy = false;
                responseText = "RESULT";
                // For example, waitLevel 2 gives a waitDelay of 1500.
                waitDelay = (engine.waitLevel + 1) * 500;
            }
        }
    }

    protected void onBillingNoUpdate() {
        busy = false;
        // Nulls both result fields and leaves a fixed marker text in lastResponse.
        resultMessage = null;
        responseText = null;
        lastResponse = "更新なし";
    }


    public void saveData(String data) {
        prefsEditor.putString("DLDATA", data);
        // commit writes synchronously; prefsEditor exists only after initBilling has run.
        prefsEditor.commit();
    }

    public void loadInAppItems() {
        PrefStore store = new PrefStore(this, getPackageName());
        // inAppItems receives the uuid that PrefStore holds under this package's name.
        inAppItems = store.getUuid();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which runs later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // API level 14 and later use GameView2.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            layoutMode = 1;
        else
            layoutMode = 0;

        primaryView = null;
        secondaryView = null;

        View mainView;
        if (layoutMode == 0) {
            GameView view1 = new GameView(this);
            primaryView = view1;
            mainView = view1;

            // engine is the chosen view's own engine object, so pausing or resuming engine acts on
            // the view that is on screen.
            engine = view1.engine;
        } else {
            GameView2 view2 = new GameView2(this);
            secondaryView = view2;
            mainView = view2;

            engine = view2.game;
        }

        setContentView(mainView);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Only debug builds set debugCode to 3339, the value that onBillingMessage checks.
        if (BuildInfo.debugMode) {
            engine.debugCode = 3339;
        } else {
            engine.debugCode = 0;
        }

        loadInAppItems();
        // createViews runs only after the view is chosen, because the close button takes the
        // active game view as its click listener.
        createViews();

        initTracker();
        initInterstitial();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // primaryView is dropped only once it reports destroyed; until then both it and engine are
        // kept.
        if (primaryView != null) {
            if (primaryView.destroyed) {
                primaryView = null;
                engine = null;
            }
        }

        if (secondaryView != null) {
            // secondaryView is released only if its game is exiting, and it is dropped only once
            // it reports released.
            if (secondaryView.game != null && secondaryView.game.exiting) {
                secondaryView.release();
                engine = null;
            }
            if (secondaryView.released) {
                secondaryView = null;
            }
        }

        if (adBanner != null) {
            adBanner.destroy();
            adBanner = null;
        }

        // The WebView and container are torn down only when neither game view is still held, while
        // the interstitial and tracker are cleared on every destroy.
        if (secondaryView == null && primaryView == null) {
            releaseViews();
        }

        releaseInterstitial();
        clearTracker();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (primaryView != null) {
            primaryView.paused = false;

            // Resetting and resuming happen only while engine is still held; GameView2 is also
            // invalidated so that it redraws.
            if (engine != null) {
                primaryView.resetPending = true;
                primaryView.engine.resume();
            }

        }
        if (secondaryView != null) {
            secondaryView.paused = false;

            if (engine != null) {
                secondaryView.needsReset = true;
                secondaryView.game.resume();
                secondaryView.invalidate();
            }
        }   
    }

    @Override
    public void onPause() {
        super.onPause();
        if (primaryView != null) {
            primaryView.paused = true;
        }
        if (secondaryView != null) {
            secondaryView.paused = true;
        }

        // The engine is paused after the views have been flagged paused.
        if (engine != null) {
            engine.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // onCreate leaves one of the two views null, so together these two checks send every key
        // to the default handling once engine is null.
        if (primaryView == null && engine == null)
            return super.onKeyDown(keyCode, event);

        if (secondaryView == null && engine == null)
            return super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // While a page is shown, up and down scroll it by a page and back closes it. Any
                // other listed key, or any listed key while no page is shown, goes to the engine
                // and is reported as handled.
                if (webActive) {
                    if (webView != null && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        webView.pageUp(false);
                        return true;

                    } else if (webView != null && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        webView.pageDown(false);
                        return true;

                    } else if (webView != null && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeWebView();
                        return true;
                    }
                }
                engine.keyDown(keyCode);
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (primaryView == null && engine == null)
            return super.onKeyUp(keyCode, event);

        if (secondaryView == null && engine == null)
            return super.onKeyUp(keyCode, event);

        // Key releases get no page handling; every listed key goes straight to engine.keyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                engine.keyUp(keyCode);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void requestAd() {
        // Nothing happens when there is no interstitial manager or no connected network.
        if (interstitial == null)
            return;

        if (!isNetworkConnected(this)) {
            return;
        }

        // show is run on the UI thread, so requestAd can be called from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adsEnabled) {
                    refreshRequested = true;
                }
                interstitial.show();
            }
        });
    }

    public void loadPageUrl() {
        // The load is posted to handler and kept in loadRunnable so that closeWebView and
        // releaseViews can cancel it if it has not run yet. It needs createViews to have run and
        // engine.pageUrl to be set.
        handler.post(loadRunnable = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(engine.pageUrl);
                webActive = true;
                setContentView(container);
            }
        });
    }

    public PurchaseBase billingHelper;
    
    public Runnable loadRunnable;
    public String resultString;

    public void closeWebView() {
        // Restores whichever game view layoutMode says is in use and clears the engine's webOpen
        // flag.
        if (layoutMode == 0) {
            if (primaryView != null) {
                setContentView(primaryView);
                webActive = false;
                if (primaryView.engine != null) primaryView.engine.webOpen = false;
                
            }
        } else {
            if (secondaryView != null) {
                setContentView(secondaryView);
                webActive = false;
                if (secondaryView.game != null) engine.webOpen = false; 
            }
        }

        // Loading about:blank and clearing the view stop the old page and drop its history before
        // the WebView is reused.
        webView.loadUrl("about:blank");
        clearWebView();
        
        // Removing loadRunnable stops a still-queued loadPageUrl from reopening the page after it
        // has been closed.
        handler.removeCallbacks(loadRunnable);
    }

    public void clearWebView() {
        if (webView == null) return;
        
        webView.stopLoading();
        // clearCache(true) also deletes the disk cache. The WebView itself is kept here, and only
        // releaseViews destroys it.
        webView.clearCache(true);
        webView.clearHistory();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
    }

    public void releaseViews() {
        if (container != null) { container.removeAllViews(); container = null; }
        
        if (webView != null) {
            clearWebView();
            webView.destroy();
            webView = null;
        }

        // After this, handler, webView and container are null, so loadPageUrl and closeWebView
        // must not run again.
        if (handler != null) {
            handler.removeCallbacks(loadRunnable);
            handler = null;
        }
    }

    public int pendingCount;
    
    public void createViews() {
        container = new FrameLayout(this.getApplicationContext());
        webView = new WebView(this);

        container.addView(webView);

        final Button closeButton = new Button(this);
        closeButton.setText(" 閉じる ");
        closeButton.setTag("TAG_END");
        closeButton.setGravity(Gravity.RIGHT);
        // Clicks on this button, tagged TAG_END, go to the active game view's onClick rather than
        // directly to closeWebView.
        closeButton.setOnClickListener((layoutMode == 0 ? primaryView : secondaryView));
        // Alpha 128 makes the grey background half transparent.
        closeButton.setBackgroundColor(Color.argb(128, 200, 200, 200));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        closeButton.setLayoutParams(layoutParams);

        container.addView(closeButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message;
        // Request code 0 carries a billing reply in the RESPONS extra. Code 1 carries text in
        // GETSTRING, the key InputEditText returns its text under. Any other code returns with
        // busy unchanged.
        switch (requestCode) {
            case 0:
                if (data != null) {
                    responseText = data.getStringExtra("RESPONS");
                    lastResponse = responseText;

                    // "RESULT" restarts billingHelper, text containing GET_ITEM_LIST: is handed to
                    // the engine, and anything else fails the helper with that text; only the
                    // item-list case and null data go on to reset busy.
                    if (responseText.equals("RESULT")) {
                        billingHelper.onStart();
                        return;

                    } else if (responseText.indexOf("GET_ITEM_LIST:") >= 0) {
                        message = responseText;
                        engine.itemListResponse = message;

                    } else {
                        message = responseText;
                        billingHelper.failWith(message);
                        return;
                    }

                }
                break;

            case 1:
                // resultString becomes empty when no data comes back.
                message = "";

                if (data != null) {
                    message = data.getStringExtra("GETSTRING");
                }

                resultString = message;
                break;

            default:
                return;
        }

        busy = false;
    }
}
