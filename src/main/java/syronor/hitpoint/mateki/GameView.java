/*
 * Draws a game into a fixed 1136 by 640 off-screen bitmap through a GameEngine, then scales that
 * bitmap onto the SurfaceView with equal bars or equal cropping on the spare sides. Surface
 * callbacks start and stop a loop thread. Each tick, its run method turns the engine's per-slot
 * touch flags into one-tick events and particles, runs the engine's step, draw and endFrame, posts
 * the bitmap with particles on top, and sleeps toward a 50 ms tick. Touch events are mapped back
 * into buffer coordinates with the offsetX, offsetY and scale that updateScale recomputes before
 * every posted frame. The loop also serves flags the host activity sets for its banner, page loads
 * and interstitial requests.
 */
package syronor.hitpoint.mateki;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener, Runnable
{
	private Context context;
	private SurfaceHolder holder;
	/**
	 * The loop in run keeps going only while this field names the running thread, so replacing or
	 * clearing it is how a loop is told to stop.
	 */
	private Thread thread;
	
	/**
	 * Clock reading taken after the previous tick's sleep; it starts at 0, so the first tick
	 * computes a negative sleep and does not wait.
	 */
	public long lastTime;
	public long sleepTime;
	public Canvas frameCanvas;
    /**
     * sourceRect always spans the whole buffer, while destRect is where updateScale places it on
     * the surface when scaling is needed.
     */
    public Rect sourceRect,destRect;
    public Bitmap buffer;
    public Canvas bufferCanvas;
    public Paint paint;
	public final int bufferWidth	= 1136;
	public final int bufferHeight	= 640;
	/**
	 * Reference width used only for the aspect comparison in updateScale; with a height of 640 it
	 * gives a 3:2 shape, narrower than the buffer's own 1136:640.
	 */
	public final int refWidth=960;
	public final int refHeight=640;
	public GameEngine engine;
	private KeyguardManager keyguard;
	public boolean paused=false;
	/**
	 * Consumed once by the loop thread, so engine.resetFrame runs between ticks rather than during
	 * a step.
	 */
	public boolean resetPending = false;
	private int frameDelayMs = 50;
	private int surfaceWidth;
	private int surfaceHeight;
	/**
	 * Screen pixel = buffer coordinate × scale + offset; the touch handlers apply the inverse,
	 * (screen − offset) / scale.
	 */
	public float scale;
	public int offsetY;
	public int offsetX;
	private int touchMode = 0;
	/**
	 * Previous buffer position of each touch slot, where the next particle trail starts; any value
	 * below -1000, stored as -1001, means no previous position yet.
	 */
	private int[]lastX =new int[TouchTracker.MAX_TOUCH];
	private int[]lastY =new int[TouchTracker.MAX_TOUCH];
	public boolean destroyed = false;
	private ParticleEffect effects;
	/**
	 * Banner requests carried to the loop thread; they act only once the activity's finished flag
	 * is set, and bannerVisible records the last request sent, not what the UI thread has done.
	 */
	public boolean pendingShow = false;
	public boolean pendingDismiss = false;
	public boolean bannerVisible = false;
	
    public GameView(Context context)
	{
		super(context);
		this.context     = context;
		this.holder      = getHolder();
		this.holder.addCallback(this);
		holder.setFixedSize(getWidth(), getHeight());
		
		this.sourceRect  = new Rect(0, 0, bufferWidth, bufferHeight);
	    this.destRect    = new Rect(0, 0, bufferWidth, bufferHeight);
	    this.scale=1.0f;
	    this.offsetX=0;
	    this.offsetY=0;
		this.buffer      = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.RGB_565);
		this.bufferCanvas= new Canvas(buffer);
		this.engine      = new GameEngine(bufferCanvas,context);
		this.paint       = new Paint();
		this.paint.setAntiAlias(true);
		keyguard         = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        effects=new ParticleEffect(50,null,null);
	}
	
    /**
     * Fits the buffer's shape to the current surface size and writes destRect, scale, offsetX and
     * offsetY, which both drawing and touch mapping read.
     */
    private void updateScale() {
        int screenWidth = surfaceWidth;
        int screenHeight = surfaceHeight;
        
        // 画面サイズに応じて修正する
        int baseWidth;
        int baseHeight;
        int widthRatio,    heightRatio;
        int refH=bufferHeight,refW=refWidth;
        // Outside mode 2 the base size doubles to 2272 by 1280; destRect is unchanged because only
        // the base ratio enters it, but scale halves, so touch coordinates come out in a space
        // twice the buffer's size.
        if(engine!=null&&engine.gameData!=null&&engine.gameData.mode!=2){
        	baseWidth   = bufferWidth*2;
            baseHeight  = bufferHeight*2;
            refH = bufferHeight/2;refW=refWidth/2;
        }else{
        	baseWidth   = bufferWidth;
            baseHeight  = bufferHeight;
        }
        // Aspect ratios are compared as integers scaled by 1000. The reference is refWidth by
        // bufferHeight, halved outside mode 2. The larger result decides whether height or width
        // is fitted.
        widthRatio    = (screenWidth*1000/refW);
        heightRatio    = (screenHeight*1000/refH);

        // Example, a 1920 by 1080 surface in mode 2: widthRatio 2000 beats heightRatio 1687, the
        // fitted width is 1136*1080/640 = 1917, so offsetX is 1, destRect is (1, 0, 1918, 1080)
        // and scale is 1.6875.
        if(widthRatio>=heightRatio){
        	// Between 3:2 and the buffer's shape the fitted width exceeds the screen: 1280 by 800
        	// gives width 1420 and offsetX -70, cropping 70 pixels from each side.
        	if(widthRatio>heightRatio){
	            destRect.set((screenWidth-baseWidth*screenHeight/baseHeight)/2, 0, (screenWidth-baseWidth*screenHeight/baseHeight)/2+baseWidth*screenHeight/baseHeight, baseHeight*screenHeight/baseHeight);   
	            scale=screenHeight/(baseHeight*1.0f);
	            offsetX=(screenWidth-baseWidth*screenHeight/baseHeight)/2;
	            offsetY=0;
	        }else{
	        	// Equal ratios fit height the same way as a wider screen.
	        	destRect.set((screenWidth-baseWidth*screenHeight/baseHeight)/2, 0, (screenWidth-baseWidth*screenHeight/baseHeight)/2+baseWidth*screenHeight/baseHeight, baseHeight*screenHeight/baseHeight);   
	            scale=screenHeight/(baseHeight*1.0f);
	            offsetX=(screenWidth-baseWidth*screenHeight/baseHeight)/2;
	            offsetY=0;
	        }
        }else {              			//縦長
	    	// A surface narrower than 3:2 fits width and centers vertically: 1024 by 768 in mode 2
	    	// gives height 640*1024/1136 = 576, offsetY 96 and scale about 0.901.
	    	destRect.set(0, (screenHeight-baseHeight*screenWidth/baseWidth)/2, baseWidth*screenWidth/baseWidth, (screenHeight-baseHeight*screenWidth/baseWidth)/2+baseHeight*screenWidth/baseWidth);
	        scale=screenWidth/(baseWidth*1.0f);
	        offsetX=0;
	        offsetY=(screenHeight-baseHeight*screenWidth/baseWidth)/2;
        }
       
    }
    
    /**
     * Keeps the engine's touchTracker slots in step with the event's pointers by pointer id,
     * converting each position into buffer coordinates.
     */
    public void handleTouch (MotionEvent event)
    {
        int action = event.getAction ();
        int actionCode = action & MotionEvent.ACTION_MASK;
        int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int touchCount = event.getPointerCount ();
        switch (actionCode)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            	
                // A new pointer takes the first slot whose id is negative; when all MAX_TOUCH
                // slots are taken, the pointer is ignored.
                for (int i=0;i<TouchTracker.MAX_TOUCH;i++)
                {
                    if (this.engine.touchTracker.pointerIds[i] < 0)
                    {
                        // Example: with scale 1.6875 and offsetX 1, screen x 845 becomes (845 − 1)
                        // / 1.6875 = 500 in the buffer.
                        this.engine.touchTracker.pressPointer(i,event.getPointerId(index), (int)((event.getX(index) - offsetX) / scale),
                                (int)((event.getY(index) - offsetY) / scale));
                        break;
                    }
               }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            	
                // When the last pointer lifts, touchCount is 1, so releasePointerAt is called for
                // every slot, occupied or not; otherwise only for the slot holding the lifted
                // pointer's id.
                for (int i=0;i<TouchTracker.MAX_TOUCH;i++){
                	if(this.engine.touchTracker.pointerIds[i] == event.getPointerId(index)||touchCount<=1){
                		this.engine.touchTracker.releasePointerAt(i,event.getPointerId(index),(int)((event.getX(index) - offsetX ) / scale),
                                (int)((event.getY(index) - offsetY) / scale));
                	}
                }	
                break;
            case MotionEvent.ACTION_MOVE:
            	 for(int g=0;g<touchCount ;g++){
	                for (int i=0;i<TouchTracker.MAX_TOUCH;i++){
	                    if (this.engine.touchTracker.pointerIds[i] == event.getPointerId(g))
	                    	this.engine.touchTracker.movePointer(i,(int)((event.getX(g) - offsetX) / scale),
	                                (int)((event.getY(g) - offsetY) / scale));
	                }//for i
            	 }//for
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel frees every slot when at most one pointer remains, otherwise only the
                // slot matching the pointer at index.
                for (int i=0;i<TouchTracker.MAX_TOUCH;i++)
                {
                    if (this.engine.touchTracker.pointerIds[i] == event.getPointerId(index)||touchCount<=1){
                        this.engine.touchTracker.releasePointer(i);
                    }
                }
                break;
        }


    } 


    /**
     * The tag must be a non-null String for the cast and equals; only "TAG_END" closes the
     * activity's web view, and context must be a Mateki_Android.
     */
    @Override
    public void onClick(View v) {
    	if(((String)v.getTag()).equals("TAG_END")){//closeボタンだった時
    		((Mateki_Android)context).closeWebView();
    	}
    }

    /**
     * Always returns true so the view keeps receiving the rest of each gesture, even when no
     * engine or tracker exists and the event is dropped.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
    if(this.engine==null)return true;
    if(this.engine.touchTracker == null)return true;
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ECLAIR){
                handleTouch(event);
            }else{
                int i,k;
                switch(event.getAction()&MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        // The single-touch path uses slot 0 with pointer id 0 only; a down while
                        // slot 0 is occupied is ignored.
                        for(i=0;i < 1 ;i++){
                            if (this.engine.touchTracker.pointerIds[i] < 0){
                                this.engine.touchTracker.pressPointer(i,0,
                                        (int)((event.getX() - offsetX) / scale), (int)((event.getY() - offsetY) / scale));
                                break;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        for(i=0;i<1;i++){
                            this.engine.touchTracker.releasePointerAt(i,0,
                                    (int)((event.getX() - offsetX) / scale),(int)((event.getY() - offsetY) / scale));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        for (k=0;k<1;k++){
                            for (i=0;i<1;i++){
                                this.engine.touchTracker.movePointer(i,(int)((event.getX() - offsetX) / scale),(int)((event.getY() - offsetY) / scale));
                            }}
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        for (i=0;i<1;i++)
                        {
                            this.engine.touchTracker.releasePointer(i);
                        }
                        break;
                    default:
                        break;
                }
                
            }
		return true;
	}
	
	@Override
	public void run()
	{
        int segs;
        while (thread == Thread.currentThread())
        {
        	// While paused, behind the lock screen or without an engine, the loop only idles in 100
        	// ms steps until the thread field no longer names this thread.
        	if (!paused&&(!keyguard.inKeyguardRestrictedInputMode())&&engine!=null)
        	{
	            try
	            {
	            // カウントダウン 
				if(this.engine.delayCounter>0){
					// delayCounter drops by one per tick; while it is above zero no particles are
					// spawned, though touch flags are still updated.
					this.engine.delayCounter--;
				}
                
		            	
		            // マルチタッチループ
	            for (int i=0; i < TouchTracker.MAX_TOUCH; i++)// カウンタ
	            {	
	            	// flicked holds a flick for exactly one tick. It is set from the previous
	            	// tick's flickTriggered, and every per-slot flag is cleared here each tick.
	            	this.engine.touchTracker.flicked[i] = false;
	            	if(this.engine.touchTracker.flickTriggered[i]){
	            		this.engine.touchTracker.flicked[i] = true;
	            	}
	            	
	            	this.engine.touchTracker.flickTriggered[i] = false;
	            	
	            	this.engine.touchTracker.tapped[i] = false;
            		// A released tap becomes tapped for exactly this tick and, when no countdown
            		// runs, spawns a hit particle at the slot's current point mapped back to
            		// screen pixels.
            		if(this.engine.touchTracker.tapReleased[i]){
                		// ドラッグ操作に
            			this.engine.touchTracker.tapped[i] = true;
            			if(this.engine.delayCounter==0){
                			// パーティクル発生
            		    effects.spawnHit(  (int)(this.engine.touchTracker.curX[i] * scale)+offsetX, 
            		        		   (int)(this.engine.touchTracker.curY[i] * scale)+offsetY );
            			}
            		}
            		
	            	this.engine.touchTracker.tapReleased[i] = false;
    			
	            	// A free slot forgets its last point, so the next touch starts its trail fresh
	            	// from startX and startY.
	            	if (this.engine.touchTracker.pointerIds[i] < 0) { // 非接触時
	        			lastX[i]=-1001;
	        			lastY[i]=-1001;
	        		}else{
	        			// On the first tick of a touch the trail begins at the start point with
	        			// one segment, which puts a single burst at the current point.
	        			if(lastX[i]<-1000){
	        				lastX[i] = this.engine.touchTracker.startX[i];
	    					segs=1;
	    				}else{
	    					segs=10;
	    				}
	    			if(lastY[i]<-1000){
	    				lastY[i] = this.engine.touchTracker.startY[i];
	    				segs=1;
	    			}
	    			if(segs>1){
	    				// The segment count is the Manhattan distance moved since the last tick
	    				// divided by 20, clamped to 1..10: from (100,100) to (160,140) gives
	    				// 100/20 = 5.
	    				segs = (Math.abs(this.engine.touchTracker.curX[i] - this.lastX[i])+Math.abs(this.engine.touchTracker.curY[i] - this.lastY[i]))/20;
	    				if(segs<=1)segs=1;
	    				if(segs>=10)segs=10;
	    			}
	    			// カウントダウン中でなければ
	    			if(this.engine.delayCounter==0)
	    			{	// ヒットパーティクル追加
	    			
	    				for(int s = 0;s< segs;s++){
                			// Bursts go at fractions (s+1)/segs along the move, so the last lands
                			// on the current point and the previous point is not repeated; the
                			// example above yields x = 112, 124, 136, 148, 160.
                			effects.spawnBurst(  (int)((this.lastX[i]+(this.engine.touchTracker.curX[i]-this.lastX[i])*(s+1)/segs )*scale)+offsetX, 
	            		        		   (int)((this.lastY[i]+(this.engine.touchTracker.curY[i]-this.lastY[i])*(s+1)/segs )*scale)+offsetY,5 );
	    				}
	    				
	            			
	    			}
	    			// Stored even during a countdown, so the trail resumes from here instead of
	    			// jumping when the countdown ends.
	    			lastX[i] = this.engine.touchTracker.curX[i];
	            	lastY[i] = this.engine.touchTracker.curY[i];
	        		}
	            }
		   
	            // ヒットパーティクル
	            effects.update();
	            
	            if(resetPending){
	            	this.engine.resetFrame();
	            	resetPending = false;
	            }
                
	            this.engine.frameCount = this.engine.gameData.frameSkip+1;
	            // Logic runs frameSkip+1 steps per tick but draws only after the first, so the
	            // buffer shows the state before the remaining steps.
	            for(this.engine.frameIndex=0;this.engine.frameIndex < this.engine.frameCount;this.engine.frameIndex++)
				{// コマ落ち防止措置
					this.engine.step();
						if(this.engine.frameIndex==0)
						{
							this.engine.draw(this.bufferCanvas);
						}
				    this.engine.endFrame();
				}
	        }catch(Exception e){
	            }finally{
	            	 // The finally block presents a frame and paces the loop even when the engine
	            	 // step throws.
	            	 try{
	     	        	
	     	        	// lockCanvas can return null when the surface is not ready; the frame is
	     	        	// then skipped, but the sleep and activity flags below still run.
	     	        	this.frameCanvas = this.holder.lockCanvas();
	     	        	if (null != this.frameCanvas)
	     	        	{
	     	        		// Recomputed before every post, so touch mapping uses the same scale
	     	        		// and offsets as the last frame shown.
	     	        		updateScale();
	     	        		// A scale of exactly 1 (mode 2 on a 640-pixel-high surface) draws the
	     	        		// bitmap unscaled at its offset; any other scale goes through destRect
	     	        		// with bitmap filtering.
	     	        		if(scale==1.0f){ //通常
	     	        			this.frameCanvas.drawBitmap(buffer,offsetX,offsetY,null);
	     	        		}else{
		     	        		paint.setFilterBitmap(true);
			     	        	this.frameCanvas.drawBitmap(buffer,sourceRect, destRect, paint);
		     	        	}
	     	        		if( ((Mateki_Android)context).finished){
	     	        			if(((Mateki_Android)context).adBanner!=null){
			     	        		if(pendingShow){
			     	        			// Banner calls are posted to the UI thread because this
			     	        			// loop runs on its own thread; the y passed,
			     	        			// destRect.bottom − destRect.top + offsetY, equals the
			     	        			// bottom edge of the drawn image.
			     	        			pendingShow = false;
			     	        			((Mateki_Android)context).runOnUiThread(new Runnable() {
			     	        				public void run() {
												((Mateki_Android)context).adBanner.show(offsetX+8,destRect.bottom-destRect.top+offsetY);
			     	        				}
			     	        			});
			     	        			bannerVisible = true;
			     	        		}
	     	        			}
	     	        			// A dismiss waits while a show is still pending, which stays so
	     	        			// whenever adBanner is null, since only the show branch clears
	     	        			// pendingShow.
	     	        			if(pendingDismiss&&!pendingShow){
	     		        			pendingDismiss = false;
	     		        			((Mateki_Android)context).runOnUiThread(new Runnable() {
	     		        				public void run() {
											((Mateki_Android)context).adBanner.hide();
	     		        				}
	     		        			});
	     		        			bannerVisible = false;
	     	        			}
	     	        		}
	     	        		// ヒットパーティクル
							try{
						        // Particles are drawn onto the surface canvas in screen pixels
						        // after the bitmap, so they are not filtered with it; their errors
						        // are swallowed so the canvas is still unlocked and posted.
						        effects.draw(this.frameCanvas,this.engine.effectLevel,context,scale);
							}catch(Exception e){
							}
	        				holder.unlockCanvasAndPost(frameCanvas);
	     	        	}

		     	        // The sleep fills the rest of the tick since lastTime: a tick that took 30
		     	        // ms sleeps 20, one over 50 ms does not sleep, and a result at or above
		     	        // frameDelayMs is capped at it.
		     	        sleepTime = frameDelayMs - (System.currentTimeMillis() - lastTime);
		     	        if (sleepTime >= frameDelayMs)
		     	        {
		     	            sleepTime = frameDelayMs;
		     	        }
		     	        if (sleepTime > 0)
		     	        {
		     	            try
		     	            {
		     	                Thread.sleep(sleepTime);
		     	            }
		     	            catch (InterruptedException e)
		     	            {
		     	            }
		     	        }
		     	        lastTime = System.currentTimeMillis();
	        			// The activity's flag is cleared before the call, so each request triggers
	        			// one load from this thread.
	        			if (((Mateki_Android)context).pageLoadRequested){
	        				((Mateki_Android)context).pageLoadRequested=false;
	        				((Mateki_Android)context).loadPageUrl();
	        			}
	        			// ready is cleared before requestAd, so one request is made each time the
	        			// activity sets it.
	        			if (((Mateki_Android)context).interstitial!=null&&((Mateki_Android)context).ready){
	        				((Mateki_Android)context).ready=false;
	        				((Mateki_Android)context).requestAd();
	        			}
	     	        }catch(Exception e){
	     	        	Log.v("Error","\u25a0\u25a0\u25a0run PaintBmp"+e);
	                }
	         }
            
    	}else{
    		try {
    			Thread.sleep(100L);
    		}
    		catch (InterruptedException e)
    		{
    		}
    	}
    }
    }
	
	/**
	 * Sizes come from getWidth and getHeight rather than the callback arguments; the scale set
	 * here holds only until the next frame, when updateScale recomputes it from these sizes.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		this.surfaceWidth        = getWidth();
		this.surfaceHeight       = getHeight();
		this.scale          = surfaceHeight / 320.0f; 
    }
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Each new surface starts a new loop thread. surfaceDestroyed ends it by clearing the
		// field, and an old loop ends once the field names another thread.
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(engine!=null){
			// shutdown runs on every surface loss; finished is read afterwards to choose between
			// releasing and keeping state.
			engine.shutdown();
			// Resources are released only once the engine has finished. Otherwise they are kept for
			// when the surface comes back.
			if(engine.finished){
				// The loop is stopped before the fields it reads are cleared.
				Thread loop = this.thread;
				this.thread = null;
				if(loop!=null){
					try{
						// Joining waits out the loop's current tick, so it cannot touch the
						// engine, effects or holder after they are cleared below.
						loop.join();
					}catch(InterruptedException e){
					}
				}
				// ヒットパーティクル
				if(effects!=null){
					effects.release();
				}

				this.context          = null;  
				this.keyguard		  = null;
				this.sourceRect       = null;
				this.destRect         = null;
				this.bufferCanvas     = null;
				this.paint     		  = null;
				this.effects     = null;
				this.engine=null;
				destroyed=true;
				this.buffer=null;
				// Removing the callback stops further surface events from reaching this view,
				// whose fields are now null; destroyed marks that state.
				this.holder.removeCallback(this);
				this.holder           = null;
			}
			
		}
		// The loop exits after its current iteration once this no longer names it.
		this.thread = null;
	}

}
