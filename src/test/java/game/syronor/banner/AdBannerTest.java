/*
 * Exercises AdBanner against PublisherServer. Calling show starts a version check whose reply,
 * handled on the UI thread, stores the version, height and page name in the SYRONOR_ADVER prefs,
 * loads that page into the WebView and shows the popup. Tests read package-visible fields such as
 * loaded, popup, webView, tabLayout, animatedIcon and bannerHeight, and must call awaitLoaded
 * before asserting. OPEN_FLAG carries the tab-or-icon choice across new AdBanner instances.
 * destroy nulls the popup, WebView and icon, and later hide or show calls must still be harmless.
 */
package game.syronor.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stub.server.PublisherServer;
import syronor.hitpoint.mateki.Mateki_Android;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
    /**
     * Prefix of every ad page URL; the page loaded is this prefix plus the stored HTML name.
     */
    private static final String AD = "https://ads.publisher.example/ad/";

    @Before
    public void server() throws Exception {
        PublisherServer.start();
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("SYRONOR_ADVER", Activity.MODE_PRIVATE);
    }

    /** Waits for the version check's reply to reach the UI thread. */
    static void awaitLoaded(AdBanner banner) throws InterruptedException {
        // Up to 500 polls of 20 ms each (about 10 seconds), idling the looper so that the reply
        // posted to the main thread is handled.
        for (int i = 0; i < 500 && !banner.loaded; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the version check answered", banner.loaded);
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // Each call sends a single event at (1, 1) with no meta state, so a tap takes one DOWN
        // call and one UP call.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void versionCheckStoresUpdateAndReusesItOnOk() throws Exception {
        Activity activity = activity();
        AdBanner banner = new AdBanner(activity, "en");
        banner.show(10, 20);
        awaitLoaded(banner);
        SharedPreferences prefs = prefs(activity);
        // The first reply stores version "3", height 150 and the page news_ver.html.
        assertEquals("3", prefs.getString("ADV_VER_KEY", ""));
        assertEquals(150, prefs.getInt("HIGHT_VER_KEY", 0));
        assertEquals("news_ver.html", prefs.getString("HTML_NAME_KEY", ""));
        assertTrue(banner.popup.isShowing());
        assertEquals(AD + "news_ver.html", Shadows.shadowOf(banner.webView).getLastLoadedUrl());
        // An UPDATE reply without a numeric height and a page keeps what is stored.
        AdBanner.VersionCheckTask check = ReflectionHelpers.getField(banner, "versionTask");
        check.onResult("UPDATE,4");
        // "UPDATE,4" lacks a height and a page, and "wide" is not a number, so neither reply
        // changes the stored version or page.
        check.onResult("UPDATE,4,wide,page.html");
        assertEquals("3", prefs.getString("ADV_VER_KEY", ""));
        assertEquals("news_ver.html", prefs.getString("HTML_NAME_KEY", ""));
        banner.destroy();

        // Same version on the server: OK, and the stored height and page are used as they are.
        prefs.edit().putString("HTML_NAME_KEY", "kept.html").commit();
        banner = new AdBanner(activity, "en");
        banner.show(10, 20);
        awaitLoaded(banner);
        assertEquals(150, banner.bannerHeight);
        assertEquals("kept.html", prefs.getString("HTML_NAME_KEY", ""));
        assertEquals(AD + "kept.html", Shadows.shadowOf(banner.webView).getLastLoadedUrl());
        assertTrue(banner.popup.isShowing());
        banner.destroy();
    }

    @Test
    public void closeTabCollapsesToTheIconAcrossARestartAndTheIconOpensTheTab() throws Exception {
        Activity activity = activity();
        AdBanner banner = new AdBanner(activity, "en");
        banner.show(10, 20);
        awaitLoaded(banner);
        assertEquals(View.VISIBLE, banner.tabLayout.getVisibility());
        assertEquals(View.GONE, banner.animatedIcon.getVisibility());
        // Child 1 of the tab layout is the close tab.
        View closeTab = banner.tabLayout.getChildAt(1);
        touch(closeTab, MotionEvent.ACTION_DOWN);
        touch(closeTab, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, banner.tabLayout.getVisibility());
        assertEquals(View.VISIBLE, banner.animatedIcon.getVisibility());
        // Collapsing writes OPEN_FLAG false, and that value decides the state after the restart
        // below.
        assertFalse(prefs(activity).getBoolean("OPEN_FLAG", true));
        banner.destroy();

        // A new banner on a new activity reads OPEN_FLAG and starts collapsed to the icon,
        // whatever its language.
        AdBanner restarted = new AdBanner(activity(), "ja");
        restarted.show(10, 20);
        awaitLoaded(restarted);
        assertTrue(restarted.popup.isShowing());
        assertEquals(View.VISIBLE, restarted.animatedIcon.getVisibility());
        assertEquals(View.GONE, restarted.tabLayout.getVisibility());
        // about:blank is loaded first so the URL check below proves that touching the icon reloads
        // the ad page.
        restarted.webView.loadUrl("about:blank");
        touch(restarted.animatedIcon, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, restarted.tabLayout.getVisibility());
        assertEquals(View.GONE, restarted.animatedIcon.getVisibility());
        assertEquals(AD + "news_ver.html", Shadows.shadowOf(restarted.webView).getLastLoadedUrl());
        assertTrue(prefs(activity).getBoolean("OPEN_FLAG", false));
        restarted.destroy();
    }

    @Test
    public void hideDismissesAndDestroyReleasesEvenBeforeTheReply() throws Exception {
        Activity activity = activity();
        AdBanner early = new AdBanner(activity, "en");
        // show is followed at once by destroy, so the reply arrives at a banner that has already
        // released its views.
        early.show(0, 0);
        early.destroy();
        // The version checks run one after another: once this one has answered, so has the first.
        AdBanner banner = new AdBanner(activity, "en");
        awaitLoaded(banner);
        assertFalse(early.loaded);
        assertNull(early.webView);
        assertNull(early.popup);

        // With no show call, the reply creates the popup but leaves it hidden.
        assertFalse(banner.popup.isShowing());
        banner.show(0, 0);
        ShadowLooper.idleMainLooper();
        // References are kept because destroy sets the banner's own fields to null.
        PopupWindow popup = banner.popup;
        WebView webView = banner.webView;
        assertTrue(popup.isShowing());
        banner.hide();
        assertFalse(popup.isShowing());
        banner.show(0, 0);
        assertTrue(popup.isShowing());
        banner.destroy();
        assertFalse(popup.isShowing());
        assertTrue(Shadows.shadowOf(webView).wasDestroyCalled());
        assertNull(banner.popup);
        assertNull(banner.animatedIcon);
        // After destroy, hide and show must do nothing; the test fails only if they throw.
        banner.hide();
        banner.show(0, 0);
    }

    /** One display frame: the window draws, and the game view runs a loop step. */
    private static void frame(Activity activity) {
        // Drawing the decor view onto a 320x470 bitmap triggers the game view's frame, where it
        // acts on pending requests.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGameViewShowsAndHidesItThroughTheAdBanner() throws Exception {
        ActivityController<Mateki_Android> controller = Robolectric.buildActivity(Mateki_Android.class).setup();
        Mateki_Android game = controller.get();
        AdBanner banner = new AdBanner(game, "en");
        // The game view reaches the banner through this field.
        game.adBanner = banner;
        awaitLoaded(banner);
        // The game view (GameView2, package-private) takes the engine's requests in these fields.
        Object view = ReflectionHelpers.getField(game, "secondaryView");
        // pendingShow is acted on only once game.finished is true, so the first frame leaves the
        // popup hidden.
        ReflectionHelpers.setField(view, "pendingShow", true);
        frame(game);
        assertFalse("only once the game has finished", banner.popup.isShowing());
        game.finished = true;
        frame(game);
        assertTrue(banner.popup.isShowing());
        ReflectionHelpers.setField(view, "pendingDismiss", true);
        frame(game);
        assertFalse(banner.popup.isShowing());
        // Destroying the activity clears game.adBanner and releases the banner's popup.
        controller.pause().stop().destroy();
        assertNull(game.adBanner);
        assertNull(banner.popup);
    }
}
