/*
 * Wraps an Android Canvas so callers draw in logical units, which are multiplied by scale (2 by
 * default) and then shifted by offsetX/offsetY. One shared Paint carries colour, text size, style
 * and alpha between calls, so each shape method sets the paint style it needs. The alpha variants
 * put alpha back to 255 afterwards. Anchor bit flags move the drawn item away from the given
 * point: HCenter and Right act horizontally, VCenter and Bottom vertically, and left/top are 0,
 * which is the default. Most region drawing goes through drawRegionFlipped, which expects
 * positions already in device pixels and mirrors by flipping the canvas.
 */
package syronor.hitpoint.mateki;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

public class ScaledCanvas
{

    /**
     * This is the multiplier from logical units to device pixels; every coordinate passed in is
     * multiplied by it.
     */
    public int scale;
    private Paint paint;
    public Canvas canvas;
    private Rect dstRect;
    private Rect srcRect;
    private int color;
    /**
     * drawString caches the last drawn text's height (ascent plus descent) and width here, in
     * device pixels.
     */
    private int textHeight;
    private int textWidth;

    /**
     * These are bit flags, so they can be OR-ed. Left and top are 0, so they only mean the absence
     * of a shift.
     */
    public int anchorLeft;
    public int anchorTop;
    public int anchorHCenter;
    public int anchorVCenter;
    public int anchorRight;
    public int anchorBottom;

    public int mode;

    public int modeZero;
    public int modeOne;
    public int modeTwo;
    public int modeThree;


    /**
     * These offsets are stored already scaled (see setOffset) and are added after scaling in every
     * draw call except setClip.
     */
    public int offsetX;
    public int offsetY;
    public boolean visible;



    public ScaledCanvas(Canvas c)
    {
        table = new int[32][3];

        modeZero = 0;
        modeOne = 1;
        modeTwo = 2;
        modeThree = 3;

        scale = 2;
        visible = true;
        mode = 0;
        canvas = c;

        paint = new Paint();
        paint.setAntiAlias(true);

        anchorLeft = 0x0;
        anchorTop = 0x0;
        anchorHCenter = 0x1;
        anchorVCenter = 0x2;
        anchorRight = 0x4;
        anchorBottom = 0x8;
        offsetX = 0;
        offsetY = 0;
        dstRect = new Rect(0, 0, 0, 0);
        srcRect = new Rect(0, 0, 0, 0);
    }

    private int[][] table;


    int packArgb(int r, int g, int b, int alpha)
    {
        // Packs r, g, b and alpha into ARGB, e.g. packArgb(0xff, 0, 0, 0xff) gives 0xffff0000.
        // Each argument must be 0..255 or it spills into the neighbouring channel.
        return r<<16 | g<<8 | b<<0 | alpha<<24;
    }

    int measureText(String text)
    {
        // The width is in device pixels because setTextSize has already applied scale, and the
        // fraction is truncated.
        return (int)paint.measureText(text);
    }

    void setColor(int c)
    {
        color = c;
        paint.setColor(color);
    }

    void setOffset(int px, int py)
    {
        // For example, setOffset(10, 5) with scale 2 adds 20 and 10 device pixels to every later
        // draw.
        offsetX = px * scale;
        offsetY = py * scale;
    }

    void setRgb(int r, int g, int b)
    {
        // 不透明（アルファ 0xff）で設定する
        setColor(r<<16 | 0xff000000 | g<<8 | b<<0);
    }

    /**
     * Only the position is scaled; the bitmap is drawn at its own pixel size, and the anchor
     * shifts use that size. Example: a 40x20 image at (50,30) with HCenter|Bottom ends at
     * x=100-20=80, y=60-20=40.
     */
    void drawImage(Bitmap img, int px, int py, int anchor)
    {
        if (img == null) return;
        px *= scale;
        py *= scale;
        if ((anchorHCenter & anchor) != 0) {
            px = px - img.getWidth() / 2;
        }
        if ((anchorVCenter & anchor) != 0) {
            py = py - img.getHeight() / 2;
        }
        if ((anchorBottom & anchor) != 0) {
            py = py - img.getHeight();
        }
        if ((anchor & anchorRight) != 0) {
            px = px - img.getWidth();
        }

        // A null paint means the current colour and alpha have no effect here.
        canvas.drawBitmap(img, px + offsetX, py + offsetY, null);
    }

    // 半透明の画像を描画する
    void drawImageAlpha(Bitmap img, int px, int py, int anchor, int alpha)
    {
        if (img == null) return;
        {
            px *= scale;
            py *= scale;
            if ((anchorHCenter & anchor) != 0) {
                px = px - img.getWidth() / 2;
            }
            if ((anchorVCenter & anchor) != 0) {
                py = py - img.getHeight() / 2;
            }
            if ((anchorBottom & anchor) != 0) {
                py = py - img.getHeight();
            }
            if ((anchor & anchorRight) != 0) {
                px = px - img.getWidth();
            }

            // Alpha is set on the shared paint and then forced back to 255. Later draws are
            // therefore fully opaque, whatever alpha the colour had before.
            paint.setAlpha(alpha);
            canvas.drawBitmap(img, px + offsetX, py + offsetY, paint);
            paint.setAlpha(255);
        }
    }

    // 転送元は等倍、転送先は拡大して描画する
    void drawImageRect(Bitmap img, int sx, int sy, int sw, int sh, int dummy,
                       int dx, int dy, int anchor)
    {
        // The source rectangle stays at bitmap pixel size while the destination is scale times
        // larger. For example, sw=16 at scale 2 fills 32 device pixels.
        dx *= scale;
        dy *= scale;
        int dw = scale * sw;
        int dh = scale * sh;
        srcRect.set(sx, sy, sx + sw, sy + sh);

        dstRect.set(dx + offsetX, dy + offsetY, dx + dw + offsetX, dy + dh + offsetY);
        canvas.drawBitmap(img, srcRect, dstRect, null);


    }

    /**
     * Only the position is scaled. sw and sh are passed as both the source and destination size,
     * so the region keeps its natural pixel size. The alpha takes effect because drawRegionFlipped
     * draws with the shared paint.
     */
    void drawImageRectAlpha(Bitmap img, int sx, int sy, int sw, int sh, int flip,
                            int x, int y, int anchor, int alpha)
    {
        x *= scale;
        y *= scale;
        paint.setAlpha(alpha);
        drawRegionFlipped(img, x, y, sw, sh, flip, sx, sy, sw, sh, anchor);
        paint.setAlpha(255);
    }

    void drawRegionFlipped(Bitmap src, int px, int py,
                           int dw, int dh, int flip,
                           int sx, int sy, int sw, int sh, int anchor)
    {
        // px and py arrive in device pixels. dw and dh are the destination size and sw and sh
        // the source size. Flip 1 mirrors horizontally, 2 vertically and 3 both; any other value
        // draws unflipped.
        if (src == null) return;

        {
            // Anchor shifts use the destination size (dw, dh), not the source size, because that
            // is the size that appears on screen.
            srcRect.set(sx, sy, sx + sw, sy + sh);
            if ((anchorHCenter & anchor) != 0) {
                px = px - dw / 2;
            }
            if ((anchorVCenter & anchor) != 0) {
                py = py - dh / 2;
            }
            if ((anchorBottom & anchor) != 0) {
                py = py - dh;
            }
            if ((anchorRight & anchor) != 0) {
                px = px - dw;
            }
            // While the canvas is negated on an axis, dstRect must be given in negated
            // coordinates. For example, a device x span of 100..132 becomes -132..-100 and lands
            // back at 100..132 mirrored. The second scale call undoes the first, so later draws
            // are not flipped.
            switch (flip) {
                case 1:
                    canvas.scale(-1, 1);
                    dstRect.set(-(dw + px + offsetX), py + offsetY, -(px + offsetX), dh + py + offsetY);
                    canvas.drawBitmap(src, srcRect, dstRect, paint);
                    canvas.scale(-1, 1);
                    break;
                case 2:
                    canvas.scale(1, -1);
                    dstRect.set(px + offsetX, -(dh + py + offsetY), dw + px + offsetX, -(py + offsetY));
                    canvas.drawBitmap(src, srcRect, dstRect, paint);
                    canvas.scale(1, -1);
                    break;
                case 3:
                    canvas.scale(-1, -1);
                    dstRect.set(-(dw + px + offsetX), -(dh + py + offsetY), -(px + offsetX), -(py + offsetY));
                    canvas.drawBitmap(src, srcRect, dstRect, paint);
                    canvas.scale(-1, -1);
                    break;
                default:
                    dstRect.set(px + offsetX, py + offsetY, dw + px + offsetX, dh + py + offsetY);
                    canvas.drawBitmap(src, srcRect, dstRect, paint);
            }
        }
    }


    void drawString(String text, int px, int py, int anchor)
    {


        px *= scale;
        py *= scale;


        // These metrics come from the shared paint, so they reflect the current text size, which
        // already includes scale.
        textWidth = (int)(paint.measureText(text));
        textHeight = -(int)(paint.ascent()) + (int)(paint.descent());


        // Adding the ascent turns py from the baseline into the top of the text. Example: ascent
        // -20, descent 5 and logical py 10 gives a baseline at 40; with VCenter, 40-25/2=28.
        py += -(int)(paint.ascent());


        if ((anchorHCenter & anchor) != 0) {
            px = px - textWidth / 2;
        }
        if ((anchorVCenter & anchor) != 0) {
            py = py - textHeight / 2;
        }
        if ((anchorBottom & anchor) != 0) {
            py = py - textHeight;
        }
        if ((anchor & anchorRight) != 0) {
            px = px - textWidth;
        }

        // FILL is forced because a previous stroke call may have left the shared paint in STROKE
        // style.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, px + offsetX, py + offsetY, paint);
    }

    void setTextSize(int size)
    {
        // The size is in logical units. For example, 12 becomes a 24-pixel paint size at scale 2.
        paint.setTextSize(size * scale);
    }

    void drawCircleStroke(int ax, int ay, int r)
    {
        int x = ax * scale;
        int y = ay * scale;
        int radius = r * scale;

        // The outline uses whatever stroke width the paint currently holds; drawLine sets it to 1.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x + offsetX, y + offsetY, radius, paint);


    }

    void fillRect(int ax, int ay, int w, int h)
    {
        int x = ax * scale;
        int y = ay * scale;
        int width = w * scale;
        int height = h * scale;

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + offsetX, y + offsetY,
                            x + offsetX + width, y + offsetY + height, paint);

    }

    /**
     * Unlike drawImage, this call enlarges the whole bitmap by scale. Flip 0 takes the unflipped
     * branch of drawRegionFlipped.
     */
    void drawFullImage(Bitmap img, int ax, int ay, int anchor)
    {
        int sw = img.getWidth();
        int sh = img.getHeight();

        drawRegionFlipped(img, ax * scale, ay * scale,
                sw * scale,
                sh * scale, 0,
                0, 0,
                sw, sh,
                anchor);


    }


    /**
     * The destination is w and h times scale, so the source region is magnified.
     */
    void drawScaledRegion(Bitmap img, int sx, int sy, int w, int h, int flip,
                          int ax, int ay, int anchor)
    {
        drawRegionFlipped(img, ax * scale, ay * scale,
                w * scale,
                h * scale, flip,
                sx, sy,
                w, h,
                anchor);

    }

    /**
     * The position is scaled, but the destination keeps the source size, so the region is drawn
     * pixel for pixel.
     */
    void drawRegionUnscaled(Bitmap img, int sx, int sy, int w, int h, int flip,
                            int ax, int ay, int anchor)
    {
        drawRegionFlipped(img, ax * scale, ay * scale,
                w,
                h, flip,
                sx, sy,
                w, h,
                anchor);

    }

    void fillCircle(int ax, int ay, int r)
    {
        int x = ax * scale;
        int y = ay * scale;
        int radius = r * scale;

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x + offsetX, y + offsetY, radius, paint);

    }

    void drawRectStroke(int ax, int ay, int w, int h)
    {
        int x = ax * scale;
        int y = ay * scale;
        int width = w * scale;
        int height = h * scale;

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + offsetX, y + offsetY,
                x + offsetX + width, y + offsetY + height, paint);
    }

    void drawLine(int ax1, int ay1, int ax2, int ay2)
    {
        int x1 = ax1 * scale;
        int y1 = ay1 * scale;
        int x2 = ax2 * scale;
        int y2 = ay2 * scale;
        // A stroke width of 1 stays on the shared paint for later stroked circles and rectangles.
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, paint);
    }

    void setClip(int ax1, int ay1, int w, int h)
    {


        // Unlike the draw calls, the clip does not add offsetX/offsetY.
        int x1 = ax1 * scale;
        int y1 = ay1 * scale;
        int width = w * scale;
        int height = h * scale;

        // API 28 以降は Region.Op.REPLACE が使えないため save/restore で置き換える
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // restore drops the previous clip back to the last saved state, and save pushes a
            // fresh state for the next setClip. restore needs an earlier matching save on this
            // canvas.
            canvas.restore();
            canvas.save();
            canvas.clipRect(x1, y1, x1 + width, y1 + height);
        } else {
            canvas.clipRect(x1, y1, x1 + width, y1 + height, Region.Op.REPLACE);
        }
    }
}
