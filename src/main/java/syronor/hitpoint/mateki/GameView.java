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

/**
 * Runs the game on its own thread. It draws into a fixed 1136x640 buffer, which is scaled and
 * letterboxed onto the surface each frame.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener, Runnable
{
	private Context context;
	private SurfaceHolder holder;
	private Thread thread;
	
	public long lastTime;
	public long sleepTime;
	public Canvas frameCanvas;
    public Rect sourceRect,destRect;
    public Bitmap buffer;
    public Canvas bufferCanvas;
    public Paint paint;
	public final int bufferWidth	= 1136;
	public final int bufferHeight	= 640;
	public final int altWidth=960;
	public final int altHeight=640;
	public GameEngine stage;
	private KeyguardManager keyguard;
	public boolean paused=false;
	public boolean resetPending = false;
	private int frameDelayMs = 50;
	private int surfaceWidth;
	private int surfaceHeight;
	public float scale;
	public int offsetY;
	public int offsetX;
	private int touchMode = 0;
	private int[]lastX =new int[10];
	private int[]lastY =new int[10];
	public boolean destroyed = false;
	private ParticleEffect effects;
	public boolean hintShown = false;
	public boolean hintPending = false;
	public boolean hintVisible = false;
	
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
		// RGB_565 has no alpha and uses 2 bytes per pixel: 1136*640*2 = 1,454,080 bytes.
		this.buffer      = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.RGB_565);
		this.bufferCanvas= new Canvas(buffer);
		this.stage       = new GameEngine(bufferCanvas,context);
		this.paint       = new Paint();
		this.paint.setAntiAlias(true);
		keyguard         = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		Runtime.getRuntime();
        effects=new ParticleEffect(50,null,null);
	}
	
    private void updateScale() {
        int screenWidth = surfaceWidth;
        int screenHeight = surfaceHeight;
        
        // 画面サイズに応じて修正する
        int baseWidth1;
        int baseHeight1;
        int bhX,    bhY;
        int hh=bufferHeight,bw=altWidth;
        if(stage!=null&&stage.gameData!=null&&stage.gameData.mode!=2){
        	// Outside mode 2 the base is doubled. destRect keeps the same size, but scale halves,
        	// so touch coordinates land in a 2272x1280 space.
        	baseWidth1   = bufferWidth*2;
            baseHeight1  = bufferHeight*2;
            hh = bufferHeight/2;bw=altWidth/2;
        }else{
        	baseWidth1   = bufferWidth;
            baseHeight1  = bufferHeight;
        }
        // Aspect ratios are compared as integers scaled by 1000. The reference is altWidth by
        // bufferHeight, halved outside mode 2. The larger result decides whether height or width
        // is fitted.
        bhX    = (screenWidth*1000/bw);
        bhY    = (screenHeight*1000/hh);

        if(bhX>=bhY){
        	if(bhX>bhY){
	            // Screen wider than the reference: fit height and center horizontally. For
	            // 1920x1080 in mode 2, the image is 1136*1080/640 = 1917 wide, offsetX is 1 and
	            // scale is 1.6875.
	            destRect.set((screenWidth-baseWidth1*screenHeight/baseHeight1)/2, 0, (screenWidth-baseWidth1*screenHeight/baseHeight1)/2+baseWidth1*screenHeight/baseHeight1, baseHeight1*screenHeight/baseHeight1);   
	            scale=screenHeight/(baseHeight1*1.0f);
	            offsetX=(screenWidth-baseWidth1*screenHeight/baseHeight1)/2;
	            offsetY=0;
	        }else{
	        	// Equal ratios take the same height fit as the wider case.
	        	destRect.set((screenWidth-baseWidth1*screenHeight/baseHeight1)/2, 0, (screenWidth-baseWidth1*screenHeight/baseHeight1)/2+baseWidth1*screenHeight/baseHeight1, baseHeight1*screenHeight/baseHeight1);   
	            scale=screenHeight/(baseHeight1*1.0f);
	            offsetX=(screenWidth-baseWidth1*screenHeight/baseHeight1)/2;
	            offsetY=0;
	        }
        }else {              			//縦長
	    	// Screen taller than the reference: fit width and center vertically.
	    	destRect.set(0, (screenHeight-baseHeight1*screenWidth/baseWidth1)/2, baseWidth1*screenWidth/baseWidth1, (screenHeight-baseHeight1*screenWidth/baseWidth1)/2+baseHeight1*screenWidth/baseWidth1);
	        scale=screenWidth/(baseWidth1*1.0f);
	        offsetX=0;
	        offsetY=(screenHeight-baseHeight1*screenWidth/baseWidth1)/2;
        }
       
    }
    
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
            	
                for (int i=0;i<10;i++)
                {
                    if (this.stage.touchTracker.pointerIds[i] < 0)
                    {
                        // Screen coordinates become buffer coordinates by removing the letterbox
                        // offset and dividing by scale. A new pointer takes the first free slot
                        // (id below zero) and is dropped if all ten are taken.
                        this.stage.touchTracker.pressPointer(i,event.getPointerId(index), (int)((event.getX(index) - offsetX) / scale),
                                (int)((event.getY(index) - offsetY) / scale));
                        break;
                    }
               }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            	
                for (int i=0;i<10;i++){
                	// When only one pointer remains, every slot is released, not just the matching
                	// one, so no slot stays held after the last finger lifts.
                	if(this.stage.touchTracker.pointerIds[i] == event.getPointerId(index)||touchCount<=1){
                		this.stage.touchTracker.releasePointerAt(i,event.getPointerId(index),(int)((event.getX(index) - offsetX ) / scale),
                                (int)((event.getY(index) - offsetY) / scale));
                	}
                }	
                break;
            case MotionEvent.ACTION_MOVE:
            	 for(int g=0;g<touchCount ;g++){
	                for (int i=0;i<10;i++){
	                    if (this.stage.touchTracker.pointerIds[i] == event.getPointerId(g))
	                    	this.stage.touchTracker.movePointer(i,(int)((event.getX(g) - offsetX) / scale),
	                                (int)((event.getY(g) - offsetY) / scale));
	                }//for i
            	 }//for
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i=0;i<10;i++)
                {
                    if (this.stage.touchTracker.pointerIds[i] == event.getPointerId(index)||touchCount<=1){
                        this.stage.touchTracker.releasePointer(i);
                    }
                }
                break;
        }


    } 


    @Override
    public void onClick(View arg0) {
    	if(((String)arg0.getTag()).equals("TAG_END")){//closeボタンだった時
    		((Mateki_Android)context).closeWebView();
    	}
    }

    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
    if(this.stage==null)return true;;
    if(this.stage.touchTracker == null)return true;
            // API level 5 added the multi-pointer MotionEvent calls. Older devices track a single
            // touch in slot 0 with pointer id 0.
            if(android.os.Build.VERSION.SDK_INT>=5){
                handleTouch(event);
            }else{
                int i,k;
                int ac = event.getAction()&MotionEvent.ACTION_MASK;
                switch(ac){
                    case MotionEvent.ACTION_DOWN:
                        for(i=0;i < 1 ;i++){
                            if (this.stage.touchTracker.pointerIds[i] < 0){
                                this.stage.touchTracker.pressPointer(i,0,
                                        (int)((event.getX() - offsetX) / scale), (int)((event.getY() - offsetY) / scale));
                                break;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        for(i=0;i<1;i++){
                            this.stage.touchTracker.releasePointerAt(i,0,
                                    (int)((event.getX() - offsetX) / scale),(int)((event.getY() - offsetY) / scale));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        for (k=0;k<1;k++){
                            for (i=0;i<1;i++){
                                this.stage.touchTracker.movePointer(i,(int)((event.getX() - offsetX) / scale),(int)((event.getY() - offsetY) / scale));
                            }}
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        for (i=0;i<1;i++)
                        {
                            this.stage.touchTracker.releasePointer(i);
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
        int touchCount,touchSpeed;
        while (thread == Thread.currentThread())
        {
        	// While paused, behind the lock screen or without a stage, the loop only idles in 100
        	// ms steps until the thread field no longer names this thread.
        	if (!paused&&(!keyguard.inKeyguardRestrictedInputMode())&&stage!=null)
        	{
	            try
	            {
	            // カウントダウン 
				if(this.stage.delayCounter>0){
					this.stage.delayCounter--;
				}
                
	            touchCount=10;
		            	
		            // マルチタッチループ
	            for (int ik=0; ik < touchCount; ik++)// カウンタ
	            {	
	            	// pending holds a flick for exactly one tick. It is set from the previous
	            	// tick's flickTriggered, and every per-slot flag is cleared here each tick.
	            	this.stage.touchTracker.pending[ik] = false;
	            	if(this.stage.touchTracker.flickTriggered[ik]){
	            		this.stage.touchTracker.pending[ik] = true;
	            	}
	            	
	            	this.stage.touchTracker.flickTriggered[ik] = false;
	            	
	            	this.stage.touchTracker.isDragging[ik] = false;
            		if(this.stage.touchTracker.flickFlags[ik]){
                		// ドラッグ操作に
            			this.stage.touchTracker.isDragging[ik] = true;
            			if(this.stage.delayCounter==0){
                			// パーティクル発生
            		    effects.spawnHit(  (int)(this.stage.touchTracker.curX[ik] * scale)+offsetX, 
            		        		   (int)(this.stage.touchTracker.curY[ik] * scale)+offsetY );
            			}
            		}
            		
	            	this.stage.touchTracker.flickFlags[ik] = false;
    			
	            	if (this.stage.touchTracker.pointerIds[ik] < 0) { // 非接触時
	        			// Values below -1000 mark a slot with no previous sample, so a new touch
	        			// starts its trail from its press point.
	        			lastX[ik]=-1001;
	        			lastY[ik]=-1001;
	        		}else{
	        			if(lastX[ik]<-1000){
	        				lastX[ik] = this.stage.touchTracker.startX[ik];//initX
	    					touchSpeed=1;
	    				}else{
	    					touchSpeed=10;
	    				}
	    			if(lastY[ik]<-1000){
	    				lastY[ik] = this.stage.touchTracker.startY[ik];
	    				touchSpeed=1;
	    			}
	    			if(touchSpeed>1){
	    				// Manhattan distance in buffer pixels divided by 20, clamped to 1..10,
	    				// gives the number of bursts spread along the move. A move of 90 across
	    				// and 30 down gives 6 bursts, at 1/6 through 6/6 of the segment.
	    				touchSpeed = (Math.abs(this.stage.touchTracker.curX[ik] - this.lastX[ik])+Math.abs(this.stage.touchTracker.curY[ik] - this.lastY[ik]))/20;
	    				if(touchSpeed<=1)touchSpeed=1;
	    				if(touchSpeed>=10)touchSpeed=10;
	    			}
	    			// カウントダウン中でなければ
	    			if(this.stage.delayCounter==0)
	    			{	// ヒットパーティクル追加
	    			
	    				for(int ihh = 0;ihh< touchSpeed;ihh++){
                			// Particles are placed in screen coordinates, the inverse of the touch
                			// mapping.
                			effects.spawnBurst(  (int)((this.lastX[ik]+(this.stage.touchTracker.curX[ik]-this.lastX[ik])*(ihh+1)/touchSpeed )*scale)+offsetX, 
	            		        		   (int)((this.lastY[ik]+(this.stage.touchTracker.curY[ik]-this.lastY[ik])*(ihh+1)/touchSpeed )*scale)+offsetY,5 );
	    				}
	    				
	            			
	    			}
	    			lastX[ik] = this.stage.touchTracker.curX[ik];
	            	lastY[ik] = this.stage.touchTracker.curY[ik];
	        		}
	            }
		   
	            // ヒットパーティクル
	            effects.update();
	            
	            if(resetPending){
	            	this.stage.resetFrame();
	            	resetPending = false;
	            }
                
	            this.stage.frameCount = this.stage.gameData.baseFrames+1;
	            // Logic runs baseFrames+1 steps per tick but draws only after the first, so the
	            // buffer shows the state before the remaining steps.
	            for(this.stage.frameIndex=0;this.stage.frameIndex < this.stage.frameCount;this.stage.frameIndex++)
				{// コマ落ち防止措置
					this.stage.step();
						if(this.stage.frameIndex==0)
						{
							this.stage.draw(this.bufferCanvas);
						}
				    this.stage.endFrame();
				}
	        }catch(Exception e){
	            }finally{
	            	 // Presentation runs in finally, so a failed logic step still posts the last
	            	 // buffer and keeps the frame pacing.
	            	 try{
	     	        	
	     	        	this.frameCanvas = this.holder.lockCanvas();
	     	        	// lockCanvas returns null while the surface is unavailable. Then nothing
	     	        	// is drawn or posted this tick.
	     	        	if (null != this.frameCanvas)
	     	        	{
	     	        		// Recomputed every frame so a change of mode or surface size takes
	     	        		// effect on the next post.
	     	        		updateScale();
	     	        		// At scale 1 the buffer is copied unfiltered. Otherwise it is
	     	        		// stretched into destRect with bitmap filtering.
	     	        		if(scale==1.0f){ //通常
	     	        			this.frameCanvas.drawBitmap(buffer,offsetX,offsetY,null);
	     	        		}else{
		     	        		paint.setFilterBitmap(true);
			     	        	this.frameCanvas.drawBitmap(buffer,sourceRect, destRect, paint);
		     	        	}
	     	        		if( ((Mateki_Android)context).finished){
	     	        			if(((Mateki_Android)context).billingChecker!=null){
			     	        		if(hintShown){
			     	        			hintShown = false;
			     	        			((Mateki_Android)context).runOnUiThread(new Runnable() {
			     	        				public void run() {
												((Mateki_Android)context).billingChecker.show(offsetX+8,destRect.bottom-destRect.top+offsetY);
			     	        				}
			     	        			});
			     	        			hintVisible = true;
			     	        		}
	     	        			}
	     	        			if(hintPending&&!hintShown){
	     		        			hintPending = false;
	     		        			((Mateki_Android)context).runOnUiThread(new Runnable() {
	     		        				public void run() {
											((Mateki_Android)context).billingChecker.hide();
	     		        				}
	     		        			});
	     		        			hintVisible = false;
	     	        			}
	     	        		}
	     	        		// ヒットパーティクル
							try{
						        effects.draw(this.frameCanvas,this.stage.stageIndex,context,scale);
							}catch(Exception e){
							}
	        				holder.unlockCanvasAndPost(frameCanvas);
	     	        	}

		     	        // Aims for one frame per frameDelayMs (50 ms, 20 fps): a tick that took 30
		     	        // ms sleeps 20. The cap stops a clock set backwards from causing a longer
		     	        // sleep.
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
	        			// Page and ad requests raised elsewhere are picked up here once per frame,
	        			// and each flag is cleared before acting.
	        			if (((Mateki_Android)context).dirty){
	        				((Mateki_Android)context).dirty=false;
	        				((Mateki_Android)context).loadPageUrl();
	        			}
	        			if (((Mateki_Android)context).watcher!=null&&((Mateki_Android)context).ready){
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
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// The view's own size is read rather than the callback's arguments. This scale is
		// provisional, since updateScale replaces it before each draw.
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
		if(stage!=null){
			stage.shutdown();
			// Resources are released only once the stage has finished. Otherwise they are kept for
			// when the surface comes back.
			if(stage.finished){
				// The loop is stopped before the fields it reads are cleared.
				Thread loop = this.thread;
				this.thread = null;
				if(loop!=null){
					try{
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
				this.stage=null;
				destroyed=true;
				this.buffer=null;
				this.holder.removeCallback(this);
				this.holder           = null;
			}
			
		}
		// The loop exits after its current iteration once this no longer names it.
		this.thread = null;
	}

}
