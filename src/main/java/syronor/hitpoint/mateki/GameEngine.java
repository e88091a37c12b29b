/*
 * Holds the input and frame state that the game views drive. Keys arrive through keyDown and keyUp
 * and touches through touchTracker; step reads them. draw paints into a ScaledCanvas wrapped
 * around the given canvas, and endFrame finishes the activity once step has set exiting. pause and
 * resume gate step. shutdown ends the engine only when it is exiting, dropping the screen and
 * context so that draw and endFrame then do nothing.
 */
package syronor.hitpoint.mateki;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.util.HashSet;

/**
 * The engine the game views drive. Each tick they run step() gameData.frameSkip+1 times, draw()
 * after the first and endFrame() after each. Keys and touches are kept as state for step. The
 * game's content (stages, scripts, art) is not part of this code, so a frame is painted plain.
 */
public class GameEngine
{
    public static class GameData
    {
        // 2 is the 1136x640 base the views fit; other values double it.
        public int mode = 2;
        // Extra logic steps per drawn frame.
        public int frameSkip = 0;
    }

    public static class Flags
    {
        public boolean active = false;
    }

    public TouchTracker touchTracker;
    public GameData gameData;
    public Flags flags;

    // The views count it down; touch effects wait while it is above 0.
    public int delayCounter = 0;
    public int frameCount = 0;
    public int frameIndex = 0;
    // Touch-effect level for ParticleEffect: 0 none, 10..100.
    public int effectLevel = 100;
    public int debugCode = 0;
    public int waitLevel = 0;

    // The page Mateki_Android.loadPageUrl shows; closeWebView clears webOpen.
    public boolean webOpen = false;
    public String pageUrl = "";
    public String itemListResponse = null;

    public boolean finished = false;
    public boolean exiting = false;

    private Context context;
    private ScaledCanvas screen;
    private boolean paused = false;
    // 押されているキー
    final HashSet<Integer> keys = new HashSet<Integer>();

    public GameEngine(Canvas buffer, Context context)
    {
        this.context = context;
        this.screen = new ScaledCanvas(buffer);
        this.gameData = new GameData();
        this.flags = new Flags();
        // 300 ms flick window
        this.touchTracker = new TouchTracker(this, 30);
    }

    public void step()
    {
        // A finished engine never steps again, and a paused one ignores held keys, including back.
        if (paused || finished) return;
        // Back ends the game; the activity closes at the end of the frame.
        if (keys.contains(KeyEvent.KEYCODE_BACK)) {
            exiting = true;
        }
    }

    public void draw(Canvas c)
    {
        if (screen == null) return;
        // The canvas can differ on each call, so it is rebound before painting.
        screen.canvas = c;
        screen.setRgb(0, 0, 0);
        // The canvas size is divided by screen.scale before the fill; for example, a width of 2272
        // at scale 2 gives 1136.
        screen.fillRect(0, 0, c.getWidth() / screen.scale, c.getHeight() / screen.scale);
    }

    public void endFrame()
    {
        // isFinishing keeps finish from being called again on later frames while the activity
        // closes. A context that is not an Activity, or is null after shutdown, is skipped.
        if (exiting && context instanceof Activity && !((Activity) context).isFinishing()) {
            ((Activity) context).finish();
        }
    }

    /**
     * Run by the views on the first frame after a resume: keys and touches released while paused
     * never arrive, so none is kept held.
     */
    public void resetFrame()
    {
        keys.clear();
        // Every pointer slot up to MAX_TOUCH is released, whether it was down or not.
        for (int i = 0; i < TouchTracker.MAX_TOUCH; i++) {
            touchTracker.releasePointer(i);
        }
    }

    public void keyDown(int keyCode)
    {
        keys.add(keyCode);
    }

    public void keyUp(int keyCode)
    {
        keys.remove(keyCode);
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    /**
     * Called when the view's surface goes or the activity is destroyed. Only a game that is exiting
     * finishes and lets go of its canvas; otherwise it is kept for when the view comes back.
     */
    public void shutdown()
    {
        // Returning early keeps the screen and context, so a game that is not exiting can draw
        // again when its view returns.
        if (!exiting) return;
        finished = true;
        screen = null;
        context = null;
    }
}
