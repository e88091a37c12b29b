/*
 * Shows a small ad popup over an activity. The constructor reads the cached banner settings from
 * SharedPreferences: version, pixel height, page name and open state. It builds a PopupWindow
 * holding an image banner and, when online, asks the server for the current version in a
 * background task. The reply decides whether the WebView tab and animated icon are rebuilt with
 * new settings or built from the cached ones, and it marks the banner loaded. From then on,
 * showRunnable applies visible and openFlag on the UI thread, placing the popup as a collapsed
 * icon at (posX, posY) or as a full-width tab at the bottom of the screen.
 */
package game.syronor.banner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class AdBanner
{
	/**
	 * An ImageView that cycles nine bitmap frames every 100 ms through its FrameTimer while
	 * running is true. It reads the outer bannerHeight in its constructor, so it must be created
	 * after bannerHeight has its final value.
	 */
	public class AnimatedIcon extends ImageView
	    {
	        /**
	         * Nine slots, one per drawable decoded in the constructor; advanceFrame wraps
	         * frameIndex at frames.length.
	         */
	        private Bitmap[] frames = new Bitmap[9];
	        /**
	         * Always this view; FrameTimer sets images and invalidates through it.
	         */
	        public ImageView frameView = this;
	        private boolean running = false;
	        private int frameIndex = 0;

	        public AnimatedIcon(Context context)
	        {
	            super(context);
	            // The integer part is computed first, then converted to float: bannerHeight 192
	            // gives 384/3 = 128, 128/64.0 = 2.0, times 0.125 = 0.25; bannerHeight 100 gives
	            // 200/3 = 66, then 66/64.0*0.125 ≈ 0.129.
	            float scale = bannerHeight * 2 / 3 / 64.0f * 0.125f;
	
	            Resources r = context.getResources();
	            frames[0] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_1), scale);
	            frames[1] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_2), scale);
	            frames[2] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_3), scale);
	            frames[3] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_4), scale);
	            frames[4] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_5), scale);
	            frames[5] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_6), scale);
	            frames[6] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_7), scale);
	            frames[7] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_8), scale);
	            frames[8] = scaleBitmap(BitmapFactory.decodeResource(r, ResourceIds.DrawableIds.news_icon_01_9), scale);

	            // Frame 0 is shown before any timer runs, so the icon is never blank.
	            setImageBitmap(frames[frameIndex]);
	        }

	        public Bitmap scaleBitmap(Bitmap b, float scale)
	        {
	            // Sizes are truncated toward zero: a 512x512 frame at scale 0.25 becomes 128x128.
	            return Bitmap.createScaledBitmap(b,(int)(b.getWidth()*scale), (int)(b.getHeight()*scale), true);
	        }


	        /**
	         * Hook for a touch-down; empty here and replaced by the subclass built in
	         * createBannerViews.
	         */
	        public void onIconTouched()
	        {
	            // Called when the icon is touched.
	        }

	        /**
	         * running is set before advanceFrame, so the first call moves straight to frame 1 and
	         * queues the next tick 100 ms later. The Handler is created lazily on the calling
	         * thread, which must have a Looper.
	         */
	        public void start()
	        {
	            running = true;
	            if (timer == null)
	                timer = new FrameTimer();
	            timer.advanceFrame(100);
	        }

	        /**
	         * Clears running and drops the queued tick; the timer is discarded so the next start
	         * builds a fresh one.
	         */
	        public void stop()
	        {
	            running = false;
	            if (timer != null)
	            {
	                timer.cancelFrames();
	                timer = null;
	            }
	        }

	        /**
	         * Like stop, but also recycles every frame. The icon's current image is one of these
	         * bitmaps, so the view must not be drawn again afterwards.
	         */
	        public void release()
	        {
	            running = false;
	            if (timer != null)
	            {
	                timer.cancelFrames();
	                timer = null;
	            }
	            for(int i = 0; i< frames.length;i++)
	            {
	            	if(frames[i] != null)
	            	{
	            		frames[i].recycle();
	            		frames[i] = null;
	            	}
	            }
	        }
	        @Override
	        protected void onDraw(Canvas canvas)
	        {
	            super.onDraw(canvas);
	        }

	        @Override
	        public boolean onTouchEvent(MotionEvent ev)
	        {
	            // A touch-down stops the animation and calls onIconTouched(), which the instance built in
	            // createBannerViews overrides to open the tab.
	            if (ev.getAction() == MotionEvent.ACTION_DOWN)
	            {
	                // Stopping first freezes the icon on its current frame before the hook changes
	                // the layout.
	                if (running)
	                    stop();
	                onIconTouched();
	            }
	            // Every action is consumed, so the whole gesture stays with the icon.
	            return true;
	        }
	        private FrameTimer timer;
	        /**
	         * Drives the animation by sending itself message 0 again and again; advanceFrame is
	         * both the entry point and the per-tick handler.
	         */
	        public class FrameTimer extends Handler
	        {
	            public void advanceFrame(long delay)
	            {
	                // When running is false the frame stays put but the next tick is still queued;
	                // only cancelFrames ends the loop.
	                if (running)
	                {
	                    frameIndex++;
	                    // Example: index 8 becomes 9, which equals frames.length, so it returns to
	                    // 0.
	                    if (frameIndex >= frames.length)
	                    {
	                        frameIndex = 0;
	                    }
	                    // Entries are null only after release recycled them.
	                    if (frames[frameIndex] != null)
	                    {
	                        frameView.setImageBitmap(frames[frameIndex]);
	                    }
	                }
	                frameView.invalidate();
	                // Removing the pending message first keeps at most one tick queued, even if
	                // start is called twice.
	                removeMessages(0);
	                sendMessageDelayed(obtainMessage(0), delay);
	            }

	            public void cancelFrames()
	            {
	                removeMessages(0);
	            }

	            @Override
	            public void handleMessage(Message msg)
	            {
	                advanceFrame(100);
	            }
	        }

	    }
	/**
	 * Prefix of every ad page; onPageStarted treats any URL not starting with it as external.
	 */
	private final String adUrlBase = "https://ads.publisher.example/ad/";
	private final int wrapSize = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int matchSize = ViewGroup.LayoutParams.MATCH_PARENT;
	private SharedPreferences prefs;
	private VersionCheckTask versionTask;
	/**
	 * Pixel height from the third field of the server reply, cached under "HIGHT_VER_KEY". It
	 * sizes the root, the web container, the WebView, the close button and the icon scale, and is
	 * 0 until a first update arrives.
	 */
	public int bannerHeight = 0;
	/**
	 * Empty until a server update is stored; sent as v= and checked in the "OK" branch to decide
	 * whether cached views can be built.
	 */
	String adVersion = "";
	SharedPreferences.Editor prefsEditor;
	WebView webView;
	private RelativeLayout webContainer;
	private LinearLayout loadingLayout;
	private RelativeLayout popupRoot;
	RelativeLayout tabLayout;
	private ImageView closeButton;
	private ImageView bannerImage;
    private ProgressBar progressBar;
	/**
	 * Created once in buildPopup with popupRoot as its content; every show, move and dismiss goes
	 * through it.
	 */
	PopupWindow popup;
    private String language;
	boolean openFlag;//閉じるボタンの状態保存用 true:開いている false:閉じている
    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    AnimatedIcon animatedIcon;
    /**
     * Page name appended to adUrlBase for every load of the ad page.
     */
    String htmlName = "";
    Activity activity;
    /**
     * The requested visibility; showAt and hideNow flip it and showRunnable acts on it.
     */
    boolean visible = false;
    /**
     * Set once a server reply yields usable settings; in mode 0 showRunnable shows nothing until
     * then.
     */
    boolean loaded = false;
	/**
	 * All setup happens in init, including view creation and starting the AsyncTask, so construct
	 * this on the UI thread.
	 */
	public AdBanner(Activity activity, String language) {
		init(activity,language);
	}
	private int displayMode = 0;//0:WebViewバナー 1:画像型バナー
	private int posX = 0;//表示モード0でのバナーの横位置
	private int posY = 0;//表示モード0でのバナーの縦位置
	private int imageBannerX = 0;//表示モード1でのバナーの横位置
	private int imageBannerY = 0;//表示モード1でのバナーの縦位置
	/**
	 * Image-banner size computed in buildPopup and applied in display mode 1.
	 */
	private int popupWidth = 0;
	private int popupHeight = 0;
	/**
	 * Returns the full display size including system bars: getRealSize on API 17 and up, the
	 * getRawWidth/getRawHeight methods through reflection on API 13 to 16, and (0,0) below API 13.
	 * Callers use y to pin the expanded tab to the bottom.
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point(0, 0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			display.getRealSize(point);
			return point;
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
				try {
					// Android 3.2 - 4.1 なら point にデバイスのフルスクリーンサイズを設定
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					point.set(
						(Integer) mGetRawW.invoke(display),
						(Integer) mGetRawH.invoke(display)
					);
					return point;
				} catch (Exception e) {
					e.printStackTrace();
					// If reflection fails, the point is still (0,0).
					return point;
				}
			}
			else{
				return point;
			}
		}

	}
    public void hide()
    {
    	hideNow(false);
    }
    public void show(int x, int y)
    {
    	showAt(x,y,false);
    }

    /**
     * The position is stored even when already visible, but showRunnable is posted only on the
     * hidden-to-visible change, so a visible banner keeps its old spot until hidden and shown
     * again.
     */
    public void showAt(int x, int y, boolean forceLayout){// post-run our changes
    	displayMode = 0;
	    posX = x;
	    posY = y;
    	if(!visible)
    	{
    		visible = true;
        	// popup is non-null from construction until destroy.
        	if (popup !=null) activity.runOnUiThread(showRunnable);
    	}

    }

    /**
     * Posts the same showRunnable, which dismisses the popup because visible is now false.
     */
    public void hideNow(boolean forceLayout){      // post-run our changes
    	if(visible)//多重化を防ぐ
    	{
    		visible = false;
        	if (popup !=null) activity.runOnUiThread(showRunnable);
    	}
    }
    /**
     * cancel(false) lets a running download finish, but onPostExecute, and so onResult, is
     * skipped, which keeps a late reply from rebuilding views after teardown.
     */
    public void destroy(){
    	visible = false;
		if (versionTask != null) {
			versionTask.cancel(false);
			versionTask = null;
		}
    	if(webView != null){
    		webView.stopLoading();
    		// Clients are detached before destroy so no more page callbacks reach this object.
    		webView.setWebChromeClient(null);
    		webView.setWebViewClient(null);
    		webView.destroy();
    		webView = null;
    	}
    	if(closeButton != null){
    		releaseViewResources(closeButton);
    		closeButton = null;
    	}
    	if(bannerImage != null){
    		releaseViewResources(bannerImage);
    		bannerImage = null;
    	}
    	if(progressBar != null){
    		progressBar = null;
    	}
    	if(loadingLayout != null){
    		releaseViewResources(loadingLayout);
    		loadingLayout = null;
    	}
    	if(animatedIcon != null){
    		// release stops the frame timer and recycles the frames before the drawables are
    		// cleared.
    		animatedIcon.release();
    		releaseViewResources(animatedIcon);
    		animatedIcon = null;
    	}
    	if(tabLayout != null){
    		releaseViewResources(tabLayout);
    		tabLayout = null;
    	}
    	if(popupRoot != null){
    		releaseViewResources(popupRoot);
    		popupRoot = null;
    	}
    	if(popup != null){
    		if(popup.isShowing()){
    			popup.setBackgroundDrawable(null);
    			popup.dismiss();
    		}
    		popup = null;
    	}
    	// Only a hint; the runtime may ignore it.
    	System.gc();
    }
    /**
     * Recursively clears image, progress, thumb and background drawables from a view and its
     * descendants so their bitmaps can be freed. ImageButton is tested before ImageView because it
     * is a subclass, and only the first matching branch runs.
     */
    public final static void releaseViewResources(View view)
    {
        if (view instanceof ImageButton)
        {
            ((ImageButton) view).setImageDrawable(null);
        }
        else if (view instanceof ImageView)
        {
            ((ImageView) view).setImageDrawable(null);
        }
        else if (view instanceof SeekBar)
        {
            SeekBar sb = ((SeekBar) view);
            sb.setProgressDrawable(null);
            sb.setThumb(null);
        }

        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(null);
        else
            view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, count = vg.getChildCount(); i < count; i++)
            {
                releaseViewResources(vg.getChildAt(i));
            }
        }

    }

    /**
     * Posted to the decor view after each show; reapplies the full-screen flags and refreshes the
     * popup's window layout.
     */
    public final Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            	activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (popup!=null)popup.update();
        }
    };
    /**
     * The one place that turns visible, displayMode, openFlag and loaded into popup state; it
     * touches views, so it is always posted with runOnUiThread.
     */
    public final Runnable showRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            	activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (visible)
            {
            	if(displayMode ==0)
            	{
	            	// In mode 0 nothing is shown until a server reply has marked the banner
	            	// loaded.
	            	if (popup!=null && loaded)
	    	    	{
	    	    		if(openFlag)
	    	    		{
	   	    			    animatedIcon.setVisibility(View.GONE);
	   	    			    tabLayout.setVisibility(View.VISIBLE);
	   	    			    bannerImage.setVisibility(View.GONE);
		    		    	// Expanded tab: full width, placed at x 0 and y = screen height -
		    		    	// bannerHeight. Example: 1920 - 192 = 1728, so the tab's bottom meets
		    		    	// the screen's bottom edge; clipping is off, so the popup goes exactly
		    		    	// there.
		    		    	int h = getScreenSize(activity).y;
		    		    	popup.setWidth(matchSize);
		    		    	popup.setHeight(wrapSize);
		    				popup.setWindowLayoutMode(matchSize, wrapSize);
		    	    		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, h-bannerHeight);
		    		    	// The ad page is reloaded each time the tab is shown expanded.
		    		    	webView.loadUrl(adUrlBase + htmlName);
		    	    	}
		    	    	else
		    	    	{
		    	    		animatedIcon.setVisibility(View.VISIBLE);
	   	    			    tabLayout.setVisibility(View.GONE);
	   	    			    bannerImage.setVisibility(View.GONE);
		    		    	popup.setWidth(wrapSize);
		    		    	popup.setHeight(wrapSize);
		    				popup.setWindowLayoutMode(wrapSize, wrapSize);
		    		    	// Collapsed: a wrap-sized popup holding only the icon, at the point
		    		    	// given to showAt.
		    		    	popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, posX, posY);
		    			}
	    	    	}
            	}
            	else if(displayMode ==1)
            	{
            		if (popup!=null)
            		{
            			if(animatedIcon != null) animatedIcon.setVisibility(View.GONE);
            			if(tabLayout != null) tabLayout.setVisibility(View.GONE);
                		if(bannerImage != null)
                		{
                			int id;
                			// Mode 1 chooses by the device locale, while buildPopup uses the
                			// language passed in; any language code without "ja" gets the English
                			// image.
                			if(Locale.getDefault().getLanguage().indexOf("ja")==-1)
                			{
                				// getIdentifier returns 0 when no drawable of that name exists,
                				// and the bundled resource id is used instead.
                				id = activity.getResources().getIdentifier("kemcobanner_up_en", "drawable", activity.getPackageName());//引数はリソースのファイル名
                		        if(id == 0){
                		        	id = ResourceIds.DrawableIds.kemcobanner_en;
                		        }
                			}
                			else
                			{
                				id = activity.getResources().getIdentifier("kemcobanner_up", "drawable", activity.getPackageName());//引数はリソースのファイル名
                		        if(id == 0){
                		        	id = ResourceIds.DrawableIds.kemcobanner;
                		        }
                			}
                			bannerImage.setImageResource(id);
                			bannerImage.setVisibility(View.VISIBLE);
                		}
            			// Uses the size computed in buildPopup: the shorter screen side at a
            			// 640:75 ratio.
            			popup.setWidth(popupWidth);
            			popup.setHeight(popupHeight);
        				popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, imageBannerX, imageBannerY);
            		}
            	}
	   		 	// Posting to the decor view runs updateRunnable after the current layout pass, so
	   		 	// the fresh popup gets updated too.
	   		 	activity.getWindow().getDecorView().post(updateRunnable);
            }
            else
            {
            	if (popup.isShowing()) popup.dismiss();
            }

        }
    };
    /**
     * Reads the cached state and builds the popup. When offline it returns early, so no WebView
     * tab is built and loaded stays false, which means mode 0 never shows. Otherwise it starts
     * VersionCheckTask.
     */
    private void init(Activity activity, final String language)
    {

    	this.activity = activity;
    	this.language = language;
    	prefs = activity.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
    	prefsEditor = prefs.edit();
    	adVersion = prefs.getString("ADV_VER_KEY","");
    	bannerHeight = prefs.getInt("HIGHT_VER_KEY", 0);
		//指定バナーの保持
    	htmlName = prefs.getString("HTML_NAME_KEY","");
    	// Defaults to true, so the first run starts expanded once loaded.
    	openFlag = prefs.getBoolean("OPEN_FLAG", true);
    	buildPopup();
    	//ネットワーク確認
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network == null || !network.isConnected())return;
    	versionTask = new VersionCheckTask(){
    		// Runs on the UI thread through onPostExecute. A failed download gives an empty
    		// string, which contains neither status word, so nothing is built.
    		public void onResult(final String result) {
    			Log.d("1","updataOK");
    			if(result != null) {
    			Log.d("1","updataOK:"+result);
    				// Substring checks: UPDATE is tested before OK, so a reply containing both is
    				// treated as an update.
    				if(result.indexOf("UPDATE")!=-1)
    				{
    					// update local data
    					String[] sepResult = result.split(",", 0);//status,ver,height(px),htmlName の構成
    					// Example: "UPDATE,12,192,page" splits into four parts with "192" all
    					// digits, so adVersion becomes "12", bannerHeight 192 and htmlName "page".
    					// With fewer fields or a non-numeric height, the cached values stay and
    					// loaded is not set, but the views are still rebuilt.
    					if(sepResult.length > 3 && sepResult[2].matches("\\d+")) {
    						//先頭のステータスに加えて3つの情報を含んでいる
    						adVersion = sepResult[1];
    						bannerHeight = Integer.parseInt(sepResult[2]);
    					 	htmlName = sepResult[3];
    						prefsEditor.putString("ADV_VER_KEY", adVersion);
    						prefsEditor.putInt("HIGHT_VER_KEY", bannerHeight);
    						prefsEditor.putString("HTML_NAME_KEY", htmlName);
    						prefsEditor.commit();
    						// The WebView caches with LOAD_CACHE_ELSE_NETWORK, so a new version
    						// must clear the cache or the old page would be served. On a first run
    						// webView is still null here.
    						if(webView != null ) webView.clearCache(true);
    						loaded = true;
    					}
    					//ビュー再構築
    					createBannerViews(true);
    				}
    				else if(result.indexOf("OK")!=-1)
    				{
    					// check local data
    					if(!adVersion.equals("")){
    						// Views are built with start false, so a collapsed icon stays on frame
    						// 0 instead of animating.
    						createBannerViews(false);
    						loaded = true;
    					}
    				}
					// Shows the banner only if the caller asked for it and it isn't already
					// showing.
					if(loaded){
						if( visible )//パネルが非表示の状態の時は表示しないようにする
						{
							if( !popup.isShowing() ) activity.runOnUiThread(showRunnable);// post-run our changes
						}
					}
    			}
    		}
    	};
    	// execute runs fetchInfo on a background thread and onResult on the UI thread.
    	if(versionTask != null) versionTask.execute(new String[]{"start"});
    }
    /**
     * Adds the icon and tab to popupRoot, which already holds the image banner from buildPopup,
     * and sets their visibility from openFlag.
     */
    private void layoutViews(boolean start)
    {
		if(popupRoot !=null)
		{
    		// The root takes bannerHeight so the expanded tab fills exactly one banner row.
    		popupRoot.setLayoutParams(new ViewGroup.LayoutParams(matchSize, bannerHeight));
    		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(wrapSize, wrapSize);
    		iconParams.setMargins(0, 0, 0, 0);
    		popupRoot.addView(animatedIcon, iconParams);
    		popupRoot.addView(tabLayout);
	    	if(openFlag)
	    	{
			    animatedIcon.setVisibility(View.GONE);
			    tabLayout.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		animatedIcon.setVisibility(View.VISIBLE);
	    		tabLayout.setVisibility(View.GONE);
	    		// Animation starts only in the collapsed state and only on the UPDATE path, where
	    		// start is true.
	    		if(start)
	    		{
	    			animatedIcon.start();
	    		}
	    	}
		}
    }
    /**
     * Creates the popup and its image banner sized to the shorter screen side. Example: 1080x1920
     * gives width 1080 and height 1080/640*75 = 126.56, truncated to 126.
     */
    private void buildPopup()
    {
    	Point point = getScreenSize(activity);
    	int width = point.x;
    	int height = point.y;
    	int size = height >= width ? width:height;
    	int id;
		// The decor view passed here is replaced as content by popupRoot at the end of this
		// method.
		popup = new PopupWindow(activity.getWindow().getDecorView());
		// With clipping off, the window is placed at the exact coordinates given rather than being
		// kept inside the screen.
		popup.setClippingEnabled(false);
		popupRoot = new RelativeLayout(activity);
		popupRoot.setLayoutParams(new ViewGroup.LayoutParams(wrapSize, wrapSize));
		popupRoot.setBackgroundColor(Color.TRANSPARENT);
  	 	// An exact match on the language argument; anything other than "ja" uses the English
  	 	// image.
  	 	if (this.language.equals("ja"))
        {
  	 		id = activity.getResources().getIdentifier("kemcobanner_up", "drawable", activity.getPackageName());//引数はリソースのファイル名
            if(id == 0){
            	id = ResourceIds.DrawableIds.kemcobanner;
            }
        }
        else
        {
      		id = activity.getResources().getIdentifier("kemcobanner_up_en", "drawable", activity.getPackageName());//引数はリソースのファイル名
            if(id == 0){
            	id = ResourceIds.DrawableIds.kemcobanner_en;
            }
        }
  	 	
  	 	bannerImage = new ImageView(activity);
  	 	bannerImage.setImageResource(id);
  	 	bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
  	 	int sizeW,sizeH;
  	 	sizeW = size;
  	 	sizeH = (int)(sizeW / 640.f * 75.f);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(sizeW, sizeH);
		imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL );
  	 	popupWidth = sizeW;
  	 	popupHeight = sizeH;
  	 	imageParams.setMargins(0, 0, 0, 0);
  	 	popupRoot.addView(bannerImage,imageParams);
      	popup.setContentView(popupRoot);
    }
    /**
     * Builds the animated icon and the tab: a white container with a spinner under a transparent
     * WebView, plus a close button. It starts loading the ad page at once. It needs bannerHeight
     * and htmlName already set, then passes the views to layoutViews.
     */
    final void createBannerViews(boolean start)
    {
        animatedIcon = new AnimatedIcon(activity) {
			@Override
			public void onIconTouched()
			{
				// Persisted so the next launch reopens in the same state.
				openFlag = true;
            	prefsEditor.putBoolean("OPEN_FLAG", openFlag);
            	prefsEditor.commit();
            	if (popup !=null)
    	    	{
            		// Acts only on a popup already on screen; otherwise the next showRunnable
            		// applies openFlag.
            		if(popup.isShowing()){
    		    		activity.runOnUiThread(new Runnable() {
    		    			public void run()
                            {
    		    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    		    					activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    		                	try{
    		    				    animatedIcon.setVisibility(View.GONE);
    		    				    tabLayout.setVisibility(View.VISIBLE);
        		    		    	int h = getScreenSize(activity).y;
        		    		    	popup.setWidth(matchSize);
        		    		    	popup.setHeight(wrapSize);
        		    				popup.setWindowLayoutMode(matchSize, wrapSize);
        		    				// Moves the existing window to the bottom row instead of
        		    				// re-showing it; y works as in showRunnable, e.g. 1920 - 192 =
        		    				// 1728.
        		    				popup.update(0, h-bannerHeight, wrapSize, wrapSize);
        		    		    	webView.loadUrl(adUrlBase + htmlName);
                            	}
                                catch(Exception e){}
                            }
    		    		});
            		}
    	    	}
			}
        };
        tabLayout = new RelativeLayout(activity);
        tabLayout.setLayoutParams(new ViewGroup.LayoutParams(matchSize, wrapSize));
        tabLayout.setBackgroundColor(Color.TRANSPARENT);
        tabLayout.setGravity(Gravity.RIGHT);
        tabLayout.setVisibility(View.GONE);
  	 	closeButton = new ImageView(activity);
  	 	closeButton.setImageResource(ResourceIds.DrawableIds.close_tab);
        // Button is two thirds of bannerHeight wide and one third high: 192 gives 128x64, and 100
        // gives 66x33 through integer division.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(bannerHeight/3*2, bannerHeight/3);
    	closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
  	 	closeButton.setLayoutParams(closeParams);
  	 	closeButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action){
				// Acts on release only; other actions are consumed by the return true below
				// without effect.
				case MotionEvent.ACTION_UP://クリックされた
					openFlag = false;
	            	prefsEditor.putBoolean("OPEN_FLAG", openFlag);
	            	prefsEditor.commit();
	            	if (popup !=null && popup.isShowing()) activity.runOnUiThread(new Runnable() {
	    				public void run()
	                    {
	                    	try{
	                    	    animatedIcon.setVisibility(View.VISIBLE);
	                    	    tabLayout.setVisibility(View.GONE);
	    		    		    popup.setWidth( wrapSize);
	    		    			popup.setHeight(wrapSize);
	    			 			popup.setWindowLayoutMode(wrapSize, wrapSize);
	    				 		// The popup goes back to the collapsed position last given to
	    				 		// showAt.
	    				 		popup.update(posX, posY, wrapSize, wrapSize);
	                    	}
	                        catch(Exception e){}
	                    }
	    			});
					break;
				}
				return true;
			}
 	 	});

    	Point point = getScreenSize(activity);
  		webContainer = new RelativeLayout(activity);
  		// Full physical screen width and one banner high, matching the tab width in expanded mode.
  		webContainer.setLayoutParams(new ViewGroup.LayoutParams(point.x, bannerHeight));
  		webContainer.setBackgroundColor(Color.WHITE);
  		webContainer.setGravity(Gravity.CENTER);
  		webView = new WebView(activity);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// WebViewをソフトウェア描画にする
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

  		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayoutParams(new ViewGroup.LayoutParams(matchSize, bannerHeight));
  	 	this.webViewClient = new WebViewClient(){
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon)
        	{
        		// shouldOverrideUrlLoading returns false, so every link starts loading in the
        		// WebView and is caught here. Anything outside adUrlBase is stopped and handed to
        		// another app through ACTION_VIEW, while ad pages show the spinner.
        		if( url.startsWith(adUrlBase))
        		{
            		if (progressBar!=null) progressBar.setVisibility(View.VISIBLE);
        		}
          		else
           		{
             		// 通信を承認しない
             		webView.stopLoading();
             		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
             		activity.startActivity(intent);
           		}
        	}

         	@Override
         	public boolean shouldOverrideUrlLoading(WebView view, String url){
  	          	return false;
         	}
         	@Override
         	public void onPageFinished(WebView view, String url)
         	{
         		if (progressBar!=null) progressBar.setVisibility(View.GONE);
         	}
         	// The API 23 overload forwards to the older one so both paths hide the spinner.
         	@Override
         	@TargetApi(Build.VERSION_CODES.M)
         	public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){
         		onReceivedError(view, error.getErrorCode(),error.getDescription().toString(), request.getUrl().toString());
         	}

	         @Override
	         public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	         {
	     		if (progressBar!=null) progressBar.setVisibility(View.GONE);
	         }
         };
  	 	this.chromeClient = new WebChromeClient(){
	         @Override
	         public void onProgressChanged(WebView view, int progress)
	         {
			 	}
		};
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		// Cached pages are used even when stale; the UPDATE path clears the cache to get new
		// content.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webViewClient);
	    // Loading begins before the WebView is attached to any layout.
	    webView.loadUrl(adUrlBase + htmlName);
	    loadingLayout = new LinearLayout(activity);
  		loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(matchSize, bannerHeight));
  		loadingLayout.setBackgroundColor(Color.TRANSPARENT);
	    loadingLayout.setGravity(Gravity.CENTER);
	    progressBar = new ProgressBar(activity);
	    progressBar.setBackgroundColor(Color.TRANSPARENT);
	    progressBar.setLayoutParams(new ViewGroup.LayoutParams(wrapSize, wrapSize));
	    loadingLayout.addView(progressBar);
   		// In a RelativeLayout later children are drawn on top, so the transparent WebView covers
   		// the spinner, which stays visible until the page paints.
   		webContainer.addView(loadingLayout);
   		webContainer.addView(webView);
   		
   		tabLayout.addView(webContainer);
   		tabLayout.addView(closeButton);
		layoutViews(start);
    }
    /**
     * A raw AsyncTask: doInBackground calls fetchInfo, which stores the reply in the result field
     * and returns null. onPostExecute then calls handleResult, which passes that field to
     * onResult.
     */
    class VersionCheckTask extends AsyncTask {
    	private final String versionUrl = "https://ads.publisher.example/ad/get_ver.php?";
    	public String result = "";
		/**
		 * Builds the query from the cached version (empty on the first run), package name,
		 * URL-encoded device model, language, screen width as y, height as t and scaledDensity as
		 * dp, then downloads it on the background thread.
		 */
		protected Long fetchInfo(String... urls) {
			int width;
			int height;
			float scaledDensity = 0;
            DisplayMetrics metrics = new DisplayMetrics();
    		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		scaledDensity = metrics.scaledDensity;
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            String model = "";
            try{
            	// Only the model is encoded, since model names can contain spaces; if encoding
            	// fails it is sent empty.
            	model = URLEncoder.encode(Build.MODEL, "utf-8");
            }
            catch(UnsupportedEncodingException e){}
    		String req =   versionUrl
    					+ "v=" + adVersion
    					+ "&pname=" + activity.getPackageName()
    					+ "&dev=" + model
    					+ "&la="+language
    					+ "&y="+width
    					+ "&t=" + height
    					+ "&dp=" + scaledDensity;
			result = download(req);
			return null;
		}
		protected void handleResult(Long result) {
			onResult(this.result);
		}
		public void onResult(String result) {}
		/**
		 * Plain GET with 5-second connect and read timeouts and no redirect following. Lines are
		 * joined without separators, and any IOException, including an error status from
		 * getInputStream, leaves the empty string.
		 */
		public String download(String url)
		{
			String str = "";
			HttpURLConnection con = null;
			InputStream inputStream = null;
			InputStreamReader streamReader = null;
			BufferedReader reader = null;
			StringBuilder builder = null;
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setInstanceFollowRedirects(false);

				con.connect();
				inputStream = con.getInputStream();
				streamReader = new InputStreamReader(inputStream);
				reader = new BufferedReader(streamReader);

				builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
				  builder.append(line);
				}
				str = builder.toString();

				inputStream.close();

			} catch (IOException e) {
			}
			finally{
				// Runs on both success and failure to release the connection.
				con.disconnect();
			}
			return str;
		}
		/**
		 * Bridges the raw AsyncTask signature to fetchInfo; params must be a String array, as
		 * execute passes.
		 */
		@Override
	 	protected Object doInBackground(Object[] params) {
			return fetchInfo((String[])params);
		}
		@Override
		protected void onPostExecute(Object result) {
			handleResult((Long)result);
		}
	}
}
