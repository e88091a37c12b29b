/*
 * Runs the game's frame loop and draws it as an Android view. Each onDraw paces itself to a target
 * interval, turns the touch flags into per-frame tap and flick events, spawns particle effects,
 * and steps the GameEngine one or more times while it draws into a fixed 1136x640 off-screen
 * bitmap. It then scales that bitmap into the view with letterboxing, draws the effects on top and
 * calls invalidate() to schedule the next frame. Touch input goes the other way: screen
 * coordinates have offsetX/offsetY subtracted and are divided by scale before they reach the
 * engine's TouchTracker.
 */
package syronor.hitpoint.mateki;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class GameView2 extends View implements View.OnClickListener {
	/**
	 * Time at which the last frame began, in ms. The next frame's sleep is measured from it.
	 */
	public long lastFrameTime;
	public long sleepTime;

	public boolean needsRedraw = false;
	public Rect srcRect;
	public Rect dstRect;
	/**
	 * Screen pixels per buffer pixel, set by updateLayout. offsetX/offsetY give the top-left
	 * corner of the scaled image in the view.
	 */
	public float scale;
	public int offsetX;
	public int offsetY;
	public final int bufferWidth = 1136;
	public final int bufferHeight = 640;
	public final int refWidth = 960;
	public final int refHeight = 640;
	public Bitmap buffer;
	public Canvas bufferCanvas;
	public Paint paint;
	private int viewWidth;
	private int viewHeight;

	public GameEngine game;
	private Context context;
	public boolean paused;
	public boolean needsReset;
	private ParticleEffect effects;
	private KeyguardManager keyguard;
	private int frameIntervalMs;
	private int spareCounter;
	/**
	 * Previous trail point per touch slot, in buffer coordinates. A value below -1000 means no
	 * previous point yet.
	 */
	private int[] lastX;
	private int[] lastY;
	public boolean released;
	public boolean pendingShow;
	public boolean pendingDismiss;
	public boolean bannerVisible;

	public GameView2(Context context) {
		super(context);
		this.paused = false;
		this.needsReset = false;
		// The target frame period is 50 ms, which onDraw enforces by sleeping for the part of the
		// period still left.
		this.frameIntervalMs = 50;
		this.spareCounter = 0;
		this.lastX = new int[TouchTracker.MAX_TOUCH];
		this.lastY = new int[TouchTracker.MAX_TOUCH];
		this.released = false;
		this.pendingShow = false;
		this.pendingDismiss = false;
		this.bannerVisible = false;
		this.context = context;
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		// RGB_565 is used below Android O and ARGB_8888 from O onward.
		Bitmap.Config bufferConfig = Bitmap.Config.RGB_565;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bufferConfig = Bitmap.Config.ARGB_8888;
		}
		this.buffer = Bitmap.createBitmap(bufferWidth, bufferHeight, bufferConfig);
		this.bufferCanvas = new Canvas(this.buffer);
		this.srcRect = new Rect(0, 0, bufferWidth, bufferHeight);
		this.dstRect = new Rect(0, 0, bufferWidth, bufferHeight);
		this.scale = 1.0f;
		this.offsetX = 0;
		this.offsetY = 0;
		// Before the first layout these sizes are usually 0. onDraw reads them again and calls
		// updateLayout every frame, so the values set here do not last. game is still null at this
		// point, so the mode-2 sizes are used.
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		updateLayout();
		this.game = new GameEngine(this.bufferCanvas, context);
		this.keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		// These effects are drawn on the screen canvas after the buffer, so they use screen
		// coordinates.
		this.effects = new ParticleEffect(50, null, null);
	}

	/**
	 * Fits the base size into the view and keeps its aspect ratio. The side is chosen by comparing
	 * the view against refW:refH (ratios times 1000), not against baseW:baseH. Example in mode 2,
	 * view 1920x1080: ratios are 2000 and 1687, so the first branch runs, scaledW = 1136*1080/640 =
	 * 1917, left = 1, scale = 1.6875. A 1200x800 view gives equal ratios, so scaledW = 1420 and left
	 * = -110, which crops the sides.
	 */
	private void updateLayout() {
		int vw = this.viewWidth;
		int vh = this.viewHeight;
		int baseW;
		int baseH;
		int refW;
		int refH;
		if (this.game != null && this.game.gameData != null && this.game.gameData.mode != 2) {
			baseW = 2272;
			baseH = 1280;
			refW = 480;
			refH = 320;
		} else {
			baseW = bufferWidth;
			baseH = bufferHeight;
			refW = refWidth;
			refH = refHeight;
		}
		int widthRatio = (vw * 1000) / refW;
		int heightRatio = (vh * 1000) / refH;
		if (widthRatio >= heightRatio) {
			int scaledW = (baseW * vh) / baseH;
			int left = (vw - scaledW) / 2;
			this.dstRect.set(left, 0, left + scaledW, (baseH * vh) / baseH);
			this.scale = ((float) vh) / baseH;
			this.offsetX = left;
			this.offsetY = 0;
		} else {
			int scaledH = (baseH * vw) / baseW;
			int top = (vh - scaledH) / 2;
			this.dstRect.set(0, top, (baseW * vw) / baseW, top + scaledH);
			this.scale = ((float) vw) / baseW;
			this.offsetX = 0;
			this.offsetY = top;
		}
	}

	/**
	 * Fields are cleared only once game.shutdown() reports finished. Otherwise everything is kept,
	 * so release() can be called again on a later frame.
	 */
	public void release() {
		if (this.game == null)
			return;
		this.game.shutdown();
		if (this.game.finished) {
			if (this.effects != null)
				this.effects.release();
			this.context = null;
			this.keyguard = null;
			this.srcRect = null;
			this.dstRect = null;
			this.bufferCanvas = null;
			this.paint = null;
			this.effects = null;
			this.game = null;
			this.released = true;
			this.buffer = null;
		}
	}

	/**
	 * Maps multi-touch events onto TouchTracker slots, where a slot is free when its pointerIds
	 * entry is negative. A press takes the first free slot and is dropped if none is free. A
	 * release hits the slot holding that pointer id, or every slot when this is the last pointer
	 * (pointerCount <= 1). Coordinates become buffer space, for example screen x 500 with offsetX
	 * 1 and scale 1.6875 gives (500-1)/1.6875 = 295.7, which truncates to 295.
	 */
	public void handleTouch(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The pointer index is packed into the action bits. It tells which pointer a POINTER_DOWN
		// or POINTER_UP refers to.
		int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int pointerCount = event.getPointerCount();
		int freeSlot;
		int i;
		int j;
		int k;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			freeSlot = -1;
			for (i = 0; i < TouchTracker.MAX_TOUCH; ++i) {
				if (game.touchTracker.pointerIds[i] < 0) {
					freeSlot = i;
					break;
				}
			}
			if (freeSlot >= 0) {
				game.touchTracker.pressPointer(freeSlot, event.getPointerId(pointerIndex),
						(int) ((event.getX(pointerIndex) - offsetX) / scale), (int) ((event.getY(pointerIndex) - offsetY) / scale));
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			for (j = 0; j < TouchTracker.MAX_TOUCH; ++j) {
				if (game.touchTracker.pointerIds[j] == event.getPointerId(pointerIndex) || pointerCount <= 1) {
					game.touchTracker.releasePointerAt(j, event.getPointerId(pointerIndex),
							(int) ((event.getX(pointerIndex) - offsetX) / scale), (int) ((event.getY(pointerIndex) - offsetY) / scale));
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {

			// A move event carries every active pointer, so each one is matched to its slot by
			// pointer id.
			for (i = 0; i < pointerCount; ++i) {
				for (k = 0; k < TouchTracker.MAX_TOUCH; ++k) {
					if (game.touchTracker.pointerIds[k] == event.getPointerId(i)) {
						game.touchTracker.movePointer(k, (int) ((event.getX(i) - offsetX) / scale), (int) ((event.getY(i) - offsetY) / scale));
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			for (j = 0; j < TouchTracker.MAX_TOUCH; ++j) {
				if (game.touchTracker.pointerIds[j] == event.getPointerId(pointerIndex) || pointerCount <= 1) {
					// A cancel clears the slot without giving a release position.
					game.touchTracker.releasePointer(j);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onClick(View v) {
		// The view's tag must be a String, and the context must be the Mateki_Android activity for
		// the cast to succeed.
		String tag = (String) v.getTag();
		if (tag.equals("TAG_END")) {
			((Mateki_Android) this.context).closeWebView();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		this.viewWidth = getWidth();
		this.viewHeight = getHeight();
		// While there is no game, the game is paused or the keyguard restricts input, the loop
		// idles at about one poll per 100 ms. It calls invalidate() to keep polling instead of
		// stopping.
		if (this.game == null || this.paused || this.keyguard.inKeyguardRestrictedInputMode()) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
			invalidate();
			return;
		}
		// The sleep is whatever remains of the period. If the last frame began 30 ms ago the view
		// sleeps 20 ms. If it began 70 ms ago the result is -20, and the view sleeps only 1 ms.
		this.sleepTime = this.frameIntervalMs - (System.currentTimeMillis() - (this.lastFrameTime));
		// Elapsed time can be negative if the clock moved back, so the sleep is capped at one full
		// period.
		if (this.sleepTime >= this.frameIntervalMs) {
			this.sleepTime = this.frameIntervalMs;
		}
		try {
			Thread.sleep(this.sleepTime > 0L ? this.sleepTime : 1L);
		} catch (InterruptedException e) {
		}
		this.lastFrameTime = System.currentTimeMillis();
		try {
			if (this.game.delayCounter > 0) {
				--this.game.delayCounter;
			}

			// Edge flags set by input are copied into flicked/tapped for this frame only and then
			// cleared. The game therefore sees each tap or flick in exactly one frame.
			for (int i = 0; i < TouchTracker.MAX_TOUCH; ++i) {
				this.game.touchTracker.flicked[i] = false;
				if (this.game.touchTracker.flickTriggered[i]) {
					this.game.touchTracker.flicked[i] = true;
				}
				this.game.touchTracker.flickTriggered[i] = false;
				this.game.touchTracker.tapped[i] = false;
				if (this.game.touchTracker.tapReleased[i]) {
					this.game.touchTracker.tapped[i] = true;
					if (this.game.delayCounter == 0) {
						// The hit effect goes at the touch's current point, mapped from buffer
						// space to screen space with the formula x*scale+offset.
						effects.spawnHit((int) (this.game.touchTracker.curX[i] * this.scale) + this.offsetX,
								(int) (this.game.touchTracker.curY[i] * this.scale) + this.offsetY);
					}
				}
				this.game.touchTracker.tapReleased[i] = false;

				// -1001 marks "no previous point". The first frame of a touch starts the trail at
				// the start point with one segment. After that, every 20 units of Manhattan
				// movement adds a segment, clamped to 1..10 (moving 90 gives 4 bursts). Points are
				// converted back to screen space because the effects draw over the scaled image.
				if (this.game.touchTracker.pointerIds[i] < 0) {
					this.lastX[i] = -1001;
					this.lastY[i] = -1001;
				} else {
					int segs = 10;
					if (this.lastX[i] < -1000) {
						this.lastX[i] = this.game.touchTracker.startX[i];
						segs = 1;
					}
					if (this.lastY[i] < -1000) {
						this.lastY[i] = this.game.touchTracker.startY[i];
						segs = 1;
					}
					if (segs > 1) {
						segs = (Math.abs(this.game.touchTracker.curX[i] - this.lastX[i])
								+ Math.abs(this.game.touchTracker.curY[i] - this.lastY[i])) / 20;
						if (segs <= 1) {
							segs = 1;
						}
						if (segs >= 10) {
							segs = 10;
						}
					}
					// A nonzero delayCounter suppresses hit and trail effects. It drops by one each
					// frame.
					if (this.game.delayCounter == 0) {
						for (int s = 0; s < segs; ++s) {
							this.effects.spawnBurst(
									(int) ((this.lastX[i] + (this.game.touchTracker.curX[i] - this.lastX[i]) * (s + 1) / segs) * this.scale)
											+ this.offsetX,
									(int) ((this.lastY[i] + (this.game.touchTracker.curY[i] - this.lastY[i]) * (s + 1) / segs) * this.scale)
											+ this.offsetY,
									5);
						}
					}
					this.lastX[i] = this.game.touchTracker.curX[i];
					this.lastY[i] = this.game.touchTracker.curY[i];
				}
			}
			effects.update();
			if (this.needsReset) {
				this.game.resetFrame();
				this.needsReset = false;
			}
			// The game steps frameSkip+1 times per shown frame but draws only on the first step.
			// For example, frameSkip 1 gives two updates and one draw.
			this.game.frameCount = this.game.gameData.frameSkip + 1;
			for (this.game.frameIndex = 0; this.game.frameIndex < this.game.frameCount; ++this.game.frameIndex) {
				this.game.step();
				if (this.game.frameIndex == 0) {
					// On Android P and later, the draw is wrapped in save/restore so that any
					// transform or clip it leaves on bufferCanvas is undone.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						this.bufferCanvas.save();
						this.game.draw(this.bufferCanvas);
						this.bufferCanvas.restore();
					} else {
						this.game.draw(this.bufferCanvas);
					}
				}
				this.game.endFrame();
			}
		} catch (Exception e) {
			// 更新で例外が出ても直前のフレームを表示する
		} finally {
			// This block also runs when the update threw, so the last buffer contents are still
			// shown.
			try {
				canvas.drawColor(Color.BLACK);

				if (this.buffer != null) {
					updateLayout();
					// At a scale of exactly 1 the buffer is copied unscaled at the offset.
					// Otherwise the whole buffer (srcRect) is filtered into dstRect.
					if (this.scale == 1.0f) {
						canvas.drawBitmap(buffer, offsetX, offsetY, null);
					} else {
						paint.setFilterBitmap(true);
						canvas.drawBitmap(buffer, srcRect, dstRect, paint);
					}
				}

				try {
					// Errors while drawing effects are ignored, so they cannot stop the requests
					// or banner handling below.
					effects.draw(canvas, game.effectLevel, context, scale);
				} catch (Exception e) {
				}

				paint.setTextSize(28.0f);
				needsRedraw = false;

				// These activity flags are polled once per frame and acted on here. A refresh is
				// only requested when loadRunnable exists.
				if (((Mateki_Android) context).pageLoadRequested) {
					((Mateki_Android) context).pageLoadRequested = false;
					((Mateki_Android) context).loadPageUrl();
				}
				if (((Mateki_Android) context).loadRunnable != null && ((Mateki_Android) context).refreshRequested) {
					((Mateki_Android) context).refreshRequested = false;
					((Mateki_Android) context).requestAd();
				}
				// invalidate() schedules the next onDraw, which is what keeps the frame loop
				// running.
				invalidate();
				if (((Mateki_Android) context).finished) {
					// The banner goes 8 px right of the image's left edge, at the bottom edge of
					// the scaled image. A pending dismiss waits until no show is pending.
					if (((Mateki_Android) context).adBanner != null && pendingShow) {
						pendingShow = false;
						((Mateki_Android) context).adBanner.show(offsetX + 8, dstRect.bottom - dstRect.top + offsetY);
						bannerVisible = true;
					}
					if (pendingDismiss && !pendingShow) {
						pendingDismiss = false;
						((Mateki_Android) context).adBanner.hideNow(true);
						bannerVisible = false;
					}
				}
			} catch (Exception e) {
				Log.v("Error", "\u25a0\u25a0\u25a0run view PaintBmp" + e);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed but ignored until the game and its tracker exist. Returning true
		// keeps the rest of each gesture coming to this view.
		if (this.game == null)
			return true;
		if (this.game.touchTracker == null)
			return true;
		// From Eclair onward the multi-touch path is used. Older versions use only slot 0, with
		// pointer id 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			handleTouch(event);
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < 1; ++i) {
					if (this.game.touchTracker.pointerIds[i] < 0) {
						this.game.touchTracker.pressPointer(i, 0, (int) ((event.getX() - offsetX) / scale),
								(int) ((event.getY() - offsetY) / scale));
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < 1; ++i) {
					this.game.touchTracker.releasePointerAt(i, 0, (int) ((event.getX() - offsetX) / scale),
							(int) ((event.getY() - offsetY) / scale));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				for (int p = 0; p < 1; ++p) {
					for (int i = 0; i < 1; ++i) {
						this.game.touchTracker.movePointer(i, (int) ((event.getX() - offsetX) / scale),
								(int) ((event.getY() - offsetY) / scale));
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < 1; ++i) {
					this.game.touchTracker.releasePointer(i);
				}
				break;
			}
		}
		return true;
	}
}
