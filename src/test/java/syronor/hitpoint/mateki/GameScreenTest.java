/*
 * Runs the game screen one frame at a time. Each draw of the decor view in frames() makes
 * GameView2 run one engine step into its 1136x640 buffer and letterbox that buffer onto the view,
 * and the shadow canvas description records what reached the screen. Touches and keys go in
 * through the activity, and the tests then read the engine's TouchTracker and key set and the
 * view's ParticleEffect arrays. Order matters: an input only takes effect after the next frame
 * lets the engine consume it.
 */
package syronor.hitpoint.mateki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The game screen: Mateki_Android's GameView2 runs the engine loop. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private ActivityController<Mateki_Android> controller;
    private Mateki_Android game;
    private GameView2 view;
    /** What the last frame drew on the screen (Robolectric's record of the draw calls). */
    private String screen;
    private ParticleEffect effects;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Mateki_Android.class).setup();
        game = controller.get();
        view = game.secondaryView;
        // The effects object is private to the view, so its per-slot frame counters are read
        // through reflection.
        effects = ReflectionHelpers.getField(view, "effects");
    }

    /** What the display does: draws the window, and the game view runs one loop step. */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // A 320x470 view is taller than the buffer's aspect ratio, so the buffer is fitted by
            // width with bands above and below.
            Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
            game.getWindow().getDecorView().draw(canvas);
            screen = shadowOf(canvas).getDescription();
            // Idling after each draw lets work posted during the frame run before the next frame
            // starts.
            ShadowLooper.idleMainLooper();
        }
    }

    private void touch(int action, int x, int y) {
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Counts the effect slots whose remaining frames are still above zero.
     */
    private int alive(int[] lives) {
        int n = 0;
        for (int life : lives) if (life > 0) n++;
        return n;
    }

    @Test
    public void aFrameDrawsTheBufferLetterboxedIntoTheView() {
        frames(1);
        // The engine paints all of the 1136x640 buffer, which the tall 320x470 view fits by width.
        ShadowCanvas.RectPaintHistoryEvent frame = shadowOf(view.bufferCanvas).getLastDrawnRect();
        assertEquals(1136f, frame.right, 0f);
        assertEquals(640f, frame.bottom, 0f);
        assertEquals(Color.BLACK, frame.paint.getColor());
        // The scale is 320 / 1136, about 0.282. The height is then 640 × 0.282, about 180.3, which
        // gives 180, and the top is (470 − 180) / 2 = 145.
        assertTrue(screen, screen.contains("Bitmap (1136 x 640) at (0,145) with height=180 and width=320"));
    }

    @Test
    public void letterboxFitsWideAndTallViewsInEachMode() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 1920, 1080);
        view.draw(canvas);
        // A 1920x1080 view is wider than the buffer, so it is fitted by height: 1080 / 640 =
        // 1.6875. The width is 1136 × 1.6875 = 1917, the left edge is (1920 − 1917) / 2 = 1.5,
        // which becomes 1, and the right edge is 1 + 1917 = 1918.
        assertEquals(1.6875f, view.scale, 1e-6);
        assertEquals(new Rect(1, 0, 1918, 1080), view.dstRect);
        view.layout(0, 0, 800, 1280);
        view.draw(canvas);
        // The scale is 800 / 1136, about 0.704, and the height is 640 × 0.704, about 450. The top
        // is (1280 − 450) / 2 = 415 and the bottom is 415 + 450 = 865.
        assertEquals(new Rect(0, 415, 800, 865), view.dstRect);
        // Outside mode 2 the base is doubled (2272x1280).
        game.engine.gameData.mode = 1;
        view.layout(0, 0, 1920, 1080);
        view.draw(canvas);
        // With the doubled base the scale is 1080 / 1280 = 0.84375, and the width is 2272 ×
        // 0.84375 = 1917, the same rectangle as before.
        assertEquals(0.84375f, view.scale, 1e-6);
        assertEquals(new Rect(1, 0, 1918, 1080), view.dstRect);
    }

    @Test
    public void aTapLandsInBufferCoordinatesAndShowsTrailAndHitEffects() {
        frames(1);
        // The point is the centre of the 320x470 view. It maps to the buffer as 160 / 0.282 = 568
        // and (235 − 145) / 0.282, about 319.5, which gives 319.
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        frames(1);
        assertEquals("trail while held", 1, alive(effects.remainingFrames));
        assertTrue(screen, screen.contains("kiseki_100"));
        touch(MotionEvent.ACTION_UP, 160, 235);
        TouchTracker t = game.engine.touchTracker;
        assertEquals(568, t.startX[0]);
        assertEquals(319, t.startY[0]);
        // State 4 is what a quick release without movement leaves; a moved or slow press leaves 5
        // in the next test.
        assertEquals(4, t.states[0]);
        frames(1);
        assertTrue(t.tapped[0]);
        assertEquals("hit ring", 1, alive(effects.lifeFrames));
        assertEquals(160, effects.screenX[0]);
        // The hit ring comes back to screen coordinates as 319 × 0.282 + 145, about 234.9, which
        // is cut to 234 and not 235.
        assertEquals(234, effects.screenY[0]);
        assertTrue(screen, screen.contains("hamon_100"));
        frames(7);
        // After the hit frame, seven more frames are enough for both the trail and the ring to run
        // out.
        assertEquals("effects expired", 0, alive(effects.lifeFrames) + alive(effects.remainingFrames));
    }

    @Test
    public void aQuickSwipeIsAFlickForOneFrameAndASlowPressIsNoTap() {
        frames(1);
        touch(MotionEvent.ACTION_DOWN, 100, 235);
        // A 100-pixel move on screen is about 355 buffer pixels, enough to count as a flick and
        // not a tap.
        touch(MotionEvent.ACTION_MOVE, 200, 235);
        touch(MotionEvent.ACTION_UP, 200, 235);
        TouchTracker t = game.engine.touchTracker;
        assertEquals(5, t.states[0]);
        assertFalse(t.tapReleased[0]);
        frames(1);
        assertTrue(t.flicked[0]);
        frames(1);
        // The flick flag holds for exactly one frame and is cleared by the next.
        assertFalse(t.flicked[0]);

        // These are direct tracker calls on slot 1 with pointer id 7. Moving the start time back
        // by 400 ms makes the press slow, so a 2-pixel release is neither a tap nor a flick.
        t.pressPointer(1, 7, 10, 10);
        t.startTimes[1] -= 400;
        t.releasePointerAt(1, 7, 12, 12);
        assertEquals(5, t.states[1]);
        assertFalse(t.tapReleased[1] || t.flickTriggered[1]);
    }

    @Test
    public void keysReachTheEngine() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(game.engine.keys.contains(KeyEvent.KEYCODE_DPAD_LEFT));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(game.engine.keys.isEmpty());
    }

    @Test
    public void pauseStopsTheLoopAndResumeReleasesHeldInput() {
        frames(1);
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        controller.pause();
        // Clears the buffer history so that only draws made while paused are counted.
        shadowOf(view.bufferCanvas).resetCanvasHistory();
        frames(1);
        assertEquals(0, shadowOf(view.bufferCanvas).getRectPaintHistoryCount());
        controller.resume();
        frames(1);
        // One rectangle is the single buffer fill that a running frame paints.
        assertEquals(1, shadowOf(view.bufferCanvas).getRectPaintHistoryCount());
        // Resume frees the held touch slot (-1) and empties the key set, so nothing stays pressed
        // across the pause.
        assertEquals(-1, game.engine.touchTracker.pointerIds[0]);
        assertTrue(game.engine.keys.isEmpty());
    }

    @Test
    public void backEndsTheGame() {
        // The engine is kept here because destroy nulls the activity's reference, yet its finished
        // flag must still be checked.
        GameEngine engine = game.engine;
        frames(1);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The engine acts on Back during the next step, which sets exiting and finishes the
        // activity.
        frames(1);
        assertTrue(engine.exiting);
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(engine.finished);
        assertNull(game.secondaryView);
        assertNull(game.engine);
    }

    @Test
    public void theSurfaceViewStopsItsLoopBeforeReleasingWhatTheLoopReads() throws Exception {
        GameView surfaceView = new GameView(game);
        surfaceView.surfaceCreated(surfaceView.getHolder());
        Thread loop = ReflectionHelpers.getField(surfaceView, "thread");
        // Gives the loop thread time to run some iterations before the surface goes away.
        Thread.sleep(120);
        surfaceView.engine.exiting = true;
        // surfaceDestroyed must return only after the loop thread has ended, since the thread is
        // checked right after it.
        surfaceView.surfaceDestroyed(surfaceView.getHolder());
        assertTrue(surfaceView.destroyed);
        assertFalse(loop.isAlive());
    }
}
