/*
 * Drives the app without a device. start walks the chain of activities by polling Robolectric for
 * each newly started intent, building that activity and retiring the one before, until the game
 * activity is on top. A consent screen is passed by reading the page it loaded and calling the
 * page's JavaScript bridge method with the argument found in it. The game is then advanced by
 * drawing the window into one shared bitmap. A synthetic tap is checked twice: through the
 * engine's touch tracker, and by counting non-black pixels near the tap in that same bitmap.
 */
package syronor.hitpoint.mateki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import game.syronor.eula2.ConsentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stub.server.PublisherServer;

/**
 * The start command (README: mvn -q test -Pstart), not a test: runs the app in Robolectric from
 * FIRST, follows the activities it opens to the game screen, lets the game loop draw frames, taps
 * the screen, prints what is shown and what happened, and writes the screen to
 * target/start-screen.png. Real pixels need Robolectric's native graphics, which it ships for
 * x86-64 Linux, not Arm Linux: pom.xml turns it on there; elsewhere the screens run, but the
 * PNG holds no real drawing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartApp {
    /** The activity the app starts from. */
    static final Class<? extends Activity> FIRST = ConsentActivity.class;

    /**
     * Created once in start at the decor view's laid-out size. Every drawFrames call paints over
     * it, so lit and the PNG always see only the most recent frame.
     */
    private Bitmap screen;
    /**
     * Counts across all drawFrames calls rather than per call, so the report after the first batch
     * says 10, and the later batches of 2 and 3 bring it to 15.
     */
    private int frames;

    @Test
    public void start() throws Exception {
        PublisherServer.start();
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(FIRST).setup();
        say("shown: " + shown.get().getClass().getName());
        // Each pass handles the current screen, then waits up to 10 s for whatever that screen
        // starts. A screen that starts nothing ends the run early, with no screenshot written.
        while (!(shown.get() instanceof Mateki_Android)) {
            if (shown.get() instanceof ConsentActivity) agree((ConsentActivity) shown.get());
            Intent next = awaitStarted(10000);
            if (next == null) {
                say("stopped: " + shown.get().getClass().getName() + " opened no other screen");
                return;
            }
            // The old activity is paused and stopped before the next one is set up, as the system
            // would do. It is destroyed only if it finished itself; otherwise it stays stopped
            // behind the new one.
            shown.pause().stop();
            if (shown.get().isFinishing()) shown.destroy();
            // The intent's component names the class to build. Passing the intent itself lets the
            // new activity read its extras through getIntent.
            shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            say("shown: " + shown.get().getClass().getName());
        }

        Mateki_Android game = (Mateki_Android) shown.get();
        View decor = game.getWindow().getDecorView();
        screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        drawFrames(decor, 10);
        GameView2 view = game.secondaryView;
        say("game loop: " + frames + " frames drawn; the 1136x640 buffer fits the " + decor.getWidth() + "x"
                + decor.getHeight() + " screen at scale " + view.scale + ", offset (" + view.offsetX + ","
                + view.offsetY + ")");

        int x = decor.getWidth() / 2, y = decor.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t. Two frames are drawn between them so the game loop
        // sees the press before the release.
        game.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        drawFrames(decor, 2);
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        TouchTracker touch = game.engine.touchTracker;
        say("tap at screen (" + x + "," + y + "): TouchTracker slot 0 got buffer (" + touch.startX[0] + ","
                + touch.startY[0] + "), state " + touch.states[0] + (touch.states[0] == 4 ? " (tap)" : ""));
        drawFrames(decor, 3);
        // The checked square grows with view.scale. At scale 1.5 the radius is 48 px, so up to
        // 96x96 = 9216 pixels are counted.
        say("effect at the tap: " + lit(x, y, (int) (32 * view.scale)) + " lit pixels around it");

        // The output folder can be moved with the start.out system property, and mkdirs creates it
        // when it is missing.
        File out = new File(System.getProperty("start.out", "target"), "start-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        say("screenshot: " + out.getPath());
        say("activity shown: " + shown.get().getClass().getName());
    }

    /** Waits for the consent page the launcher fetches and shows, then agrees as its script does. */
    private void agree(ConsentActivity consent) throws Exception {
        ShadowWebView web = shadowOf((WebView) consent.findViewById(R.id.consent_webview));
        long end = System.currentTimeMillis() + 10000;
        // Polling stops as soon as the page has loaded, the activity finishes or raises an alert
        // dialog, or 10 s pass. Idling the main looper on each turn lets posted main-thread tasks
        // run.
        while (web.getLastLoadDataWithBaseURL() == null && !consent.isFinishing()
                && consent.alertDialog == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // With no page, or no Agree call in it, the screen is left as it is, and the caller simply
        // waits for whatever the screen starts next.
        if (web.getLastLoadDataWithBaseURL() == null) return;
        String page = web.getLastLoadDataWithBaseURL().data;
        // Captures the single-quoted argument of the first Agree call, so Agree('yes') gives yes.
        // A quote inside the argument would end the match early.
        Matcher button = Pattern.compile("syronorEulaAndroid\\.Agree\\('([^']*)'\\)").matcher(page);
        if (!button.find()) return;
        say("consent page shown (" + page.length() + " chars from www.game-publisher.example)");
        Object bridge = web.getJavascriptInterface("syronorEulaAndroid");
        Method agree = bridge.getClass().getMethod("Agree", String.class);
        // Lets the reflective call through even when the bridge's class is not public.
        agree.setAccessible(true);
        agree.invoke(bridge, button.group(1));
        say("agreed: syronorEulaAndroid.Agree('" + button.group(1) + "')");
    }

    /** Waits for the next activity started anywhere in the app, running the main looper. */
    private Intent awaitStarted(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent from Robolectric's queue, so each started
            // activity is seen once, in the order it was started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** What the display does: draws the window, whose game view runs one loop step each time. */
    private void drawFrames(View decor, int n) {
        for (int i = 0; i < n; i++) {
            // A fresh Canvas is wrapped around the same bitmap each time. The looper is idled
            // after the draw so that work posted during the draw runs before the next frame.
            decor.draw(new Canvas(screen));
            ShadowLooper.idleMainLooper();
            frames++;
        }
    }

    /** Counts the pixels that are not black in the square of side 2r around (x, y). */
    private int lit(int x, int y, int r) {
        int n = 0;
        // Bounds are clamped to the bitmap and the upper ends are exclusive. For example, r = 48
        // at x = 960 scans columns 912 to 1007.
        for (int i = Math.max(0, x - r); i < Math.min(screen.getWidth(), x + r); i++) {
            for (int j = Math.max(0, y - r); j < Math.min(screen.getHeight(), y + r); j++) {
                // Alpha is masked off, so a pixel counts as lit when any colour channel is
                // non-zero, even if it is fully transparent.
                if ((screen.getPixel(i, j) & 0xffffff) != 0) n++;
            }
        }
        return n;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
