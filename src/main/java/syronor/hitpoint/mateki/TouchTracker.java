/*
 * Tracks up to MAX_TOUCH pointers in parallel arrays indexed by a caller-chosen slot, where
 * pointerIds of -1 marks a free slot. A touch is expected to go pressPointer, then movePointer any
 * number of times, then releasePointerAt. states moves through 1 (pressed), 3 (moving) and 4
 * (released as a tap) or 5 (other release). releasePointer clears a slot to 0 without any tap or
 * flick detection. Release compares the elapsed time with flickWindow*10 ms and the distance from
 * the start point to set the tap and flick flags. The class also has helpers for reading
 * big-endian unsigned integers and decoding bitmaps.
 */
package syronor.hitpoint.mateki;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class TouchTracker
{

    public static final int MAX_TOUCH = 10;



    public int[] pointerIds;
    public int[] states;

    int[] startX;
    int[] startY;

    int[] curX;
    int[] curY;


    boolean[] tapReleased;
    boolean[] tapped;
    long[] startTimes;

    GameEngine host; 

    /**
     * This is in units of 10 ms; a value of 30 gives a 300 ms window for both taps and flicks.
     */
    int flickWindow;
    public static final int FLICK_LIMIT = 50;
    int[] tapX;
    int[] tapY;

    /**
     * Because each move adds the difference from the previous position, the totals always equal
     * the current position minus the start.
     */
    int[] totalDx;
    int[] totalDy;

    boolean[] flickTriggered;                // true : フリックされた
    boolean[] flicked;

    public TouchTracker(GameEngine engine, int flickWindow)
    {

        pointerIds = new int[MAX_TOUCH];
        states = new int[MAX_TOUCH];

        startX      = new int[MAX_TOUCH];
        startY      = new int[MAX_TOUCH];

        curX        = new int[MAX_TOUCH];
        curY        = new int[MAX_TOUCH];

        tapped      = new boolean[MAX_TOUCH];
        tapReleased = new boolean[MAX_TOUCH];
        tapX        = new int[MAX_TOUCH];
        tapY        = new int[MAX_TOUCH];


        startTimes  = new long[MAX_TOUCH];
        flickTriggered = new boolean[MAX_TOUCH];
        flicked      = new boolean[MAX_TOUCH];

        totalDx     = new int[MAX_TOUCH];
        totalDy     = new int[MAX_TOUCH];


        for (int i = 0; i < MAX_TOUCH; i++) {
            pointerIds[i] = -1;
            states[i] = 0;
        }
        this.flickWindow = flickWindow;
        host = engine;

    }

    /**
     * Reads the bytes big-endian. For example, {0x01, 0x02} with len 2 gives 258. A len of 4 with
     * a top byte of 0x80 or more goes negative, and any byte beyond the fourth shifts the earliest
     * ones out of the int.
     */
    public int readUnsignedBytes(byte[] data, int offset, int len)
    {
        int v = 0;

        for (int i = 0; i < len; i++) {
            v <<= 8;
            v = v + (data[offset + i] & 0xff);
        }
        return v;
    }

    public void releasePointer(int i)
    {
        // A free slot is ignored, so releasing twice has no effect.
        if (pointerIds[i] < 0) return;

        pointerIds[i] = -1;
        startTimes[i] = 0;
        states[i] = 0;
    }

    public void movePointer(int i, int newX, int newY)
    {
        // The deltas must be taken before curX/curY are overwritten, because they are measured
        // from the previous position.
        totalDx[i] += newX - curX[i];
        totalDy[i] += newY - curY[i];

        curX[i] = newX;
        curY[i] = newY;

        states[i] = 3;
    }

    public void pressPointer(int i, int pid, int startX, int startY)
    {
        // This overwrites the slot whether or not it is free, restarting the timer and the
        // movement totals.
        pointerIds[i] = pid;


        this.startX[i] = startX;
        this.startY[i] = startY;
        curX[i] = startX;
        curY[i] = startY;
        totalDx[i] = 0;
        totalDy[i] = 0;



        startTimes[i] = System.currentTimeMillis();
        states[i] = 1;
    }


    public Bitmap decodeBitmap(byte[] data, int offset, int len)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 drops the alpha channel and uses 2 bytes per pixel. BitmapFactory returns null
        // if the bytes cannot be decoded.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, offset, len, opt);
    }


    // フリック、リリースを検出する

    public void releasePointerAt(int i, int pid, int endX, int endY)
    {
        if (pointerIds[i] < 0) return;

        // The tap test measures distance from the last move position, not from endX. Example: with
        // a window of 30, a release after 250 ms with 10 pixels of movement is a tap and sets
        // state 4.
        int dt = (int)(System.currentTimeMillis() - startTimes[i]);
        if ((dt < flickWindow * 10) &&
                (Math.abs(curX[i] - startX[i]) < 30) &&
                (Math.abs(curY[i] - startY[i]) < 30)) {
            tapReleased[i] = true;
            tapX[i] = endX;
            tapY[i] = endY;
            states[i] = 4;
        } else {
            tapReleased[i] = false;
            tapX[i] = -100;
            tapY[i] = -100;
            states[i] = 5;
        }

        // The final step to the release point is added so the totals still equal end minus start.
        totalDx[i] += endX - curX[i];
        totalDy[i] += endY - curY[i];

        curX[i] = endX;
        curY[i] = endY;
        // フリック判定を行う
        if (((int)(System.currentTimeMillis() - startTimes[i]) < flickWindow * 10) &&
                (Math.abs(curX[i] - startX[i]) > FLICK_LIMIT ||
                 Math.abs(curY[i] - startY[i]) > FLICK_LIMIT)) {
            // This test uses the release point and fresh time. Example: start x 100, end x 170
            // within 200 ms gives 70, which exceeds 50, so it counts as a flick. A release can be
            // both a tap and a flick if the finger jumped after its last move.
            flickTriggered[i] = true;
        }
        // Clearing the start time and the id frees the slot for the next pressPointer.
        startTimes[i] = 0;

        pointerIds[i] = -1;
    }

}
