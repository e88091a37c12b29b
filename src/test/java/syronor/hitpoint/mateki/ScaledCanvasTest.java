/*
 * Checks ScaledCanvas's coordinate rules against a canvas that only records calls. drawImage and
 * drawImageRect double logical positions and add offsetX, and anchors then shift by the bitmap's
 * own size. drawRegionFlipped mirrors by scaling the canvas, draws at negated coordinates and
 * undoes the same scale afterwards, so later draws are not flipped.
 */
package syronor.hitpoint.mateki;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScaledCanvas draws logical coordinates times 2, shifted by anchors, mirrored by flips. */
@RunWith(RobolectricTestRunner.class)
public class ScaledCanvasTest {
    /**
     * Logs each call as text with positions truncated to ints, so the tests compare exact
     * coordinates and call order.
     */
    static class Recorder extends Canvas {
        final List<String> calls = new ArrayList<String>();

        @Override
        public void drawBitmap(Bitmap b, float left, float top, Paint p) {
            calls.add("at " + (int) left + "," + (int) top);
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
            calls.add(src.toShortString() + "->" + dst.toShortString());
        }

        @Override
        public void scale(float sx, float sy) {
            calls.add("scale " + (int) sx + "," + (int) sy);
        }
    }

    private final Recorder canvas = new Recorder();
    private final ScaledCanvas screen = new ScaledCanvas(canvas);
    private final Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);

    @Test
    public void positionsAreDoubledAndAnchored() {
        screen.offsetX = 1;
        screen.drawImage(image, 10, 20, 0);
        // Doubling gives (20, 40) and offsetX makes that (21, 40); the horizontal centre subtracts
        // half of the 8-pixel width, giving 17, and the bottom anchor subtracts the height of 6,
        // giving 34.
        screen.drawImage(image, 10, 20, screen.anchorHCenter | screen.anchorBottom);
        // A right anchor subtracts the full width (21 − 8 = 13), and a vertical centre subtracts
        // half the height (40 − 3 = 37).
        screen.drawImage(image, 10, 20, screen.anchorRight | screen.anchorVCenter);
        // A 4x3 source at (2,0) is drawn at doubled size, 8x6. The destination (5,5) becomes
        // (10,10), and offsetX moves x to 11.
        screen.drawImageRect(image, 2, 0, 4, 3, 0, 5, 5, 0);
        assertEquals(List.of("at 21,40", "at 17,34", "at 13,37", "[2,0][6,3]->[11,10][19,16]"),
                canvas.calls);
    }

    @Test
    public void flipsMirrorTheRegionAndRestoreTheCanvas() {
        // Flip 0 draws straight at (10,20) with no scale call, and this method does not double the
        // position.
        screen.drawRegionFlipped(image, 10, 20, 8, 6, 0, 0, 0, 8, 6, 0);
        // Flip 1 mirrors x: the destination becomes −(10 + 8) to −10 and the scale is undone
        // afterwards.
        screen.drawRegionFlipped(image, 10, 20, 8, 6, 1, 0, 0, 8, 6, 0);
        // Flip 3 mirrors both axes. The centre anchor first moves x to 10 − 4 = 6, giving −14 to
        // −6 horizontally and −26 to −20 vertically.
        screen.drawRegionFlipped(image, 10, 20, 8, 6, 3, 0, 0, 8, 6, screen.anchorHCenter);
        assertEquals(List.of("[0,0][8,6]->[10,20][18,26]",
                "scale -1,1", "[0,0][8,6]->[-18,20][-10,26]", "scale -1,1",
                "scale -1,-1", "[0,0][8,6]->[-14,-26][-6,-20]", "scale -1,-1"), canvas.calls);
    }
}
