/*
 * Keeps two fixed pools of effects. Bursts fly out from a point with a random velocity, and hit
 * rings play frames of a ring sprite sheet. Callers add effects with spawnBurst and spawnHit, step
 * them once per frame with update, and paint them with draw. draw loads the level's burst and ring
 * bitmaps whenever the level changes. A slot is reused once its frame count reaches zero. release
 * drops the bitmaps and most arrays, after which draw and update must not be called.
 */
package syronor.hitpoint.mateki;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class ParticleEffect {
    /**
     * Number of burst slots; it also bounds the search in spawnHit.
     */
    private int capacity;

    public int[] screenX;
    public int[] screenY;
    /**
     * Frames left for each hit ring; 0 or less marks a free slot.
     */
    public int[] lifeFrames;

    // Positions and velocities are 16.16 fixed point
    public int[] worldX;
    public int[] worldY;
    public int[] velocityX;
    public int[] velocityY;
    /**
     * Frames left for each burst; 0 marks a free slot.
     */
    public int[] remainingFrames;
    public Bitmap[] bitmaps = new Bitmap[6];
    private Paint paint;
    protected Random random;

    public Bitmap glowBitmap;
    public Bitmap ringBitmap;

    private int currentLevel;
    public Rect srcRect;
    public Rect dstRect;

    ParticleEffect(int particleCapacity, Bitmap glowBitmap, Bitmap ringBitmap) {
        screenX = new int[50];
        screenY = new int[50];
        lifeFrames = new int[50];

        worldX = new int[particleCapacity];
        worldY = new int[particleCapacity];
        velocityX = new int[particleCapacity];
        velocityY = new int[particleCapacity];
        remainingFrames = new int[particleCapacity];

        capacity = particleCapacity;
        this.glowBitmap = glowBitmap;
        this.ringBitmap = ringBitmap;

        paint = new Paint();
        paint.setAntiAlias(false);

        // Starting at -1 makes the first draw with a positive level load the bitmaps.
        currentLevel = -1;

        random = new Random();
        // Seeding from the clock gives different burst directions on each run.
        random.setSeed(System.currentTimeMillis());

        srcRect = new Rect(0, 0, 0, 0);
        dstRect = new Rect(0, 0, 0, 0);
    }

    public int spawnHit(int x, int y) {
        int index = 0;
        // Takes the first free ring slot and gives it 7 frames; returns capacity when no slot is
        // free.
        for (index = 0; index < capacity; index++) {
            if (lifeFrames[index] <= 0) {
                screenX[index] = x;
                screenY[index] = y;
                lifeFrames[index] = 7;
                break;
            }
        }
        return index;
    }

    public int spawnBurst(int x, int y, int life) {
        int index;
        for (index = 0; index < capacity; index++) {
            if (remainingFrames[index] > 0) continue;

            // Shifting by 16 converts pixels to 16.16, so x = 10 becomes 655360.
            worldX[index] = x << 16;
            worldY[index] = y << 16;
            // The mask keeps 17 bits (0 to 131071), and subtracting 65536 gives -65536 to 65535, a
            // speed from -1 up to just under +1 pixel per frame on each axis.
            velocityX[index] = (random.nextInt() & 0x1ffff) - 65536;
            velocityY[index] = (random.nextInt() & 0x1ffff) - 65536;
            // Returns capacity when every slot is busy.
            remainingFrames[index] = life;
            break;
        }
        return index;
    }

    public void release() {
        for (int index = 0; index < 6; index += 1) {
            bitmaps[index] = null;
        }
        
        glowBitmap = null;
        ringBitmap = null;

        paint = null;

        worldX = null;
        worldY = null;
        velocityX = null;
        velocityY = null;

        srcRect = null;
        dstRect = null;
    }
    public void draw(Canvas canvas, int level, Context context, float scale) {
        // Scales below 1 are raised to 1, so rings are never drawn smaller than one sheet frame.
        if (scale <= 1.0f) {
            scale = 1.0f;
        }

        // Level 0 draws nothing and leaves the loaded bitmaps as they are.
        if (level == 0) {
            return;
        }

        if (currentLevel != level) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 decodes without alpha, which uses less memory per pixel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            
            currentLevel = level;

            // The old references are dropped before decoding so that the new pair replaces them.
            bitmaps[0] = null;
            ringBitmap = null;

            // Levels come in pairs: 10 and 20 share the _020 sheets, and so on up to 90 and 100.
            // Any other level uses the _100 sheets.
            switch (currentLevel) {
                case 10:
                case 20:

                    bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_020, options);    

                    ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_020, options);

                    break;

                case 30:
                case 40:
                    bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_040, options);
                    ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_040, options);
                    break;

                case 50:
                case 60:
                    bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_060, options);
                    ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_060, options);
                    break;

                case 70:
                case 80:
                    bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_080, options);
                    ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_080, options);
                    break;

                case 90:
                case 100:
                    bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_100, options);
                    ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_100, options);
                    break;

                default:
                    bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.kiseki_100, options);
                    ringBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.hamon_100, options);
                    break;
            }

        }

        paint.setFilterBitmap(false);

        for (int index = 0; index < capacity; index++) {
            if (remainingFrames[index] != 0) {
                paint.setAlpha(255);

                // Converts 16.16 back to pixels and centres the bitmap on that point; worldX
                // 655360 with a 20-pixel-wide bitmap draws at x 0.
                canvas.drawBitmap(bitmaps[0], (worldX[index] >> 16) - bitmaps[0].getWidth() / 2, (worldY[index] >> 16) - bitmaps[0].getHeight() / 2, paint);
            }
        }

        paint.setAlpha(255);

        // The ring sheet holds square frames side by side, picked by remaining life
        for (int index = 0; index < 50; index++) 
        {
            if (lifeFrames[index] != 0) 
            {
                // Each frame is a square as wide as the sheet's height h. Frame 6 - lifeFrames is
                // cut out, so lifeFrames 4 with h 64 takes x 128 to 192.
                srcRect.set(ringBitmap.getHeight() * (6 - lifeFrames[index]), 0, ringBitmap.getHeight() * (6 - lifeFrames[index]) + ringBitmap.getHeight(), ringBitmap.getHeight());
                // The destination is a square of side h times scale, centred on the hit point; h
                // 64 and scale 1.5 give 48 pixels on each side.
                dstRect.set(screenX[index] - (int) (ringBitmap.getHeight() * scale / 2.0f), screenY[index] - (int) (ringBitmap.getHeight() * scale / 2.0f), screenX[index] + (int) (ringBitmap.getHeight() * scale / 2.0f), screenY[index] + (int) (ringBitmap.getHeight() * scale / 2.0f));

                canvas.drawBitmap(ringBitmap, srcRect, dstRect, paint);
            }
        }
    }

    public void update() {
        for (int index = 0; index < capacity; index++) {
            if (remainingFrames[index] != 0) {
                // Velocities are added once per update, so a velocity of 65536 moves a burst one
                // pixel per frame.
                worldX[index] += velocityX[index];
                worldY[index] += velocityY[index];

                remainingFrames[index]--;
            }
        }

        for (int index = 0; index < 50; index++) {
            // Rings count down to 0 and stop there, which frees their slot for spawnHit.
            if (lifeFrames[index] > 0) {
                lifeFrames[index]--;
            }
        }
    }
}
