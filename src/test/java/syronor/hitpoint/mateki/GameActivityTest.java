/*
 * Drives Mateki_Android through Robolectric. frame() stands in for the display: it draws the decor
 * view onto a 1x1 bitmap and idles the main looper, so the activity's per-frame work runs. Tests
 * set engine fields directly to ask for a web page, then check that the page container replaces
 * the game view as the content's first child and gives way again on close or Back. They also check
 * that text entry returns a result cut to its limit, that the interstitial ad shows only when
 * loaded and online, and that an analytics hit is logged at start.
 */
package syronor.hitpoint.mateki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Mateki_Android's web page overlay, text entry, interstitial ad and analytics. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private Mateki_Android game;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the engine, views and start-up hit all exist
        // before each test.
        game = Robolectric.buildActivity(Mateki_Android.class).setup().get();
    }

    private void frame() {
        // The size of the bitmap does not matter here; only the act of drawing makes the game
        // step.
        game.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    private ViewGroup content() {
        return (ViewGroup) game.findViewById(android.R.id.content);
    }

    private void key(int keyCode) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void aPageSetByTheEngineOpensOverTheGameAndCloseOrBackReturns() {
        String url = "https://www.game-publisher.example/news/index.html";
        game.engine.pageUrl = url;
        game.engine.webOpen = true;
        // The URL, webOpen and the load request are all set before the frame, which is where the
        // swap to the page container happens.
        game.pageLoadRequested = true;
        frame();
        assertSame(game.container, content().getChildAt(0));
        assertEquals(url, shadowOf(game.webView).getLastLoadedUrl());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // While the page is open, key presses are kept from the engine's key set.
        assertFalse(game.engine.keys.contains(KeyEvent.KEYCODE_DPAD_DOWN));

        // The close control is found by its tag; closing it puts the game view back, clears
        // webOpen and loads a blank page over the old one.
        game.container.findViewWithTag("TAG_END").performClick();
        assertSame(game.secondaryView, content().getChildAt(0));
        assertFalse(game.engine.webOpen);
        assertEquals("about:blank", shadowOf(game.webView).getLastLoadedUrl());

        // The URL is still set from before, so raising the request alone reopens the page.
        game.pageLoadRequested = true;
        frame();
        assertSame(game.container, content().getChildAt(0));
        key(KeyEvent.KEYCODE_BACK);
        assertSame(game.secondaryView, content().getChildAt(0));
        frame();
        // The extra frame after Back checks that the key closed only the page and did not also
        // start the game's exit.
        assertFalse("Back closed only the page", game.engine.exiting);
    }

    @Test
    public void textEntryReturnsTheEditedTextWithinItsLimit() {
        // Starts with six characters of text and a limit of 4; the extra keys are the names
        // InputEditText reads.
        Intent ask = new Intent(game, InputEditText.class).putExtra("GETLANGUAGE", "0")
                .putExtra("GETSTRING", "abcdef").putExtra("GETTITLESTRING", "Name")
                .putExtra("GETHINTSTRING", "name").putExtra("GETSTEINGLIMIT", 4);
        game.startActivityForResult(ask, 1);
        // Robolectric records the start instead of launching it, so the entry screen is built by
        // hand from the recorded intent.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        InputEditText edit = Robolectric.buildActivity(InputEditText.class, started).setup().get();
        EditText field = edit.findViewById(R.id.edittext1);
        Button ok = edit.findViewById(R.id.button01_id);
        // The button's label follows the language extra, here "0".
        assertEquals("決定", ok.getText().toString());
        assertEquals("abcdef", field.getText().toString());
        // Six characters are typed past the limit of 4, and only the first four come back as the
        // result.
        field.setText("wxyz12");
        ok.performClick();
        assertTrue(edit.isFinishing());
        ShadowActivity shadow = shadowOf(edit);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result is handed back by hand, because Robolectric does not return it from the
        // finished activity on its own.
        shadowOf(game).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("wxyz", game.resultString);
    }

    @Test
    public void theInterstitialShowsOnlyOnceLoadedAndOnlineAndReloadsAfterClose() {
        // A manager that was just built has no ad loaded yet, so show does nothing.
        InterstitialAdManager fresh = new InterstitialAdManager(game, true);
        fresh.show();
        ShadowLooper.idleMainLooper();
        assertTrue("not loaded yet", ShadowLog.getLogsForTag("onAdClosed").isEmpty());

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how offline is simulated; requestAd shows nothing then.
        shadowOf(cm).setActiveNetworkInfo(null);
        game.requestAd();
        ShadowLooper.idleMainLooper();
        assertTrue("offline", ShadowLog.getLogsForTag("onAdClosed").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        game.requestAd();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("onAdClosed").size());
        game.requestAd();
        ShadowLooper.idleMainLooper();
        // A second request after the first ad closed shows an ad again, so closing must have
        // started a new load.
        assertEquals("reloaded", 2, ShadowLog.getLogsForTag("onAdClosed").size());
    }

    @Test
    public void startSendsTheAppViewWithTheConfiguredTracker() {
        // The first log entry under this tag is the hit sent while the activity started. It must
        // be an app view with the configured tracker ID and the package as screen name.
        String hit = ShadowLog.getLogsForTag("GAv4").get(0).msg;
        assertTrue(hit, hit.contains("&t=appview") && hit.contains("&tid=UA-00000000-1")
                && hit.contains("&cd=syronor.hitpoint.mateki"));
    }
}
