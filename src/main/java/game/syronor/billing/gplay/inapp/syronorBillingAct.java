/*
 * Drives one in-app purchase as a small state machine and returns its outcome through a result
 * Intent whose RESPONS extra holds a status word. State 0 fetches a 32-byte token from the server,
 * state 1 asks the billing service whether billing is supported, and ActivityBillingCallback then
 * starts a purchase or a history check. While resumed, PollHandler calls sendPendingPurchase once
 * a second; once the service holds a signature, state 2 posts it to the server and an OK reply
 * finishes with RESULT. Every ending goes through finishWithResult, which releases resources and
 * sets state 3.
 */
package game.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import game.syronor.billing.AppResources;
import game.syronor.billing.BillingPrefs;
import game.syronor.billing.SyronorBillingBaseActivity;
import game.syronor.billing.gplay.inapp.BillingConstants.BillingResult;
import game.syronor.billing.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class syronorBillingAct extends Activity {
	/**
	 * 0 fetches the uuid, 1 checks billing support, 2 sends a found signature to the server, 3 is
	 * finished.
	 */
	private int state = 0;
	ProgressDialog progressDialog;
	AlertDialog alertDialog;
	String packageName;
	private String uuid;
	String itemId;
	private HttpTask requestTask;
	private syronorBillingService billingService;
	private ActivityBillingCallback billingCallback;
	public PollHandler pollHandler;
	/**
	 * Set by onPause and before checkHistory; onRequestChecked acts only while it is true, and
	 * only onCreate resets it.
	 */
	private boolean paused;
	String deviceModel;

	public void releaseResources(){
		// Each resource is nulled after it is stopped, so a second call (finishWithResult, then
		// onDestroy) skips those; billingService is kept, so unbindAndStop runs on every call.
		if (requestTask != null) {
			requestTask.cancelTask();
			requestTask = null;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		if (pollHandler != null) {
			pollHandler.cancelPoll();
			pollHandler = null;
		}

		if (billingService != null) {

			Log.i("syronorBillingService","end");

			billingService.unbindAndStop();
		}
	}

	public void startRequest(String url) {

		// Any earlier task is cancelled and replaced; the reply is handled by handleResponse for
		// the current state.
		if (requestTask != null) {
			requestTask.cancelTask();
			requestTask = null;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// アクティブなネットワーク接続を取得
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			requestTask = new HttpTask(this, url,false) {
				@Override
				public void onResult(String response) {
					handleResponse(response);
				}
			};

			requestTask.execute("start");
		}
		else{

			finishWithError("NOTACCESS");
		}
	}


	/**
	 * Same flow as startRequest but posts u_id, item_code, time and pname; sendPendingPurchase
	 * passes the uuid, the signature and the user-day string.
	 */
	public void startPurchase(String url, String userId, String itemCode, String time) {
		// 実行中のタスクがあればキャンセルする

		if (requestTask != null) {
			requestTask.cancelTask();
			requestTask = null;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// アクティブなネットワーク接続を取得
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			requestTask = new HttpTask(this, url, true) {
				@Override
				public void onResult(String response) {
					handleResponse(response);
				}
			};
			Log.i("u_id", userId);
			Log.i("item_code", itemCode);
			Log.i("time", time);
			requestTask.addParam("u_id", userId);
			requestTask.addParam("item_code", itemCode);
			requestTask.addParam("time", time);
			requestTask.addParam("pname", packageName);
			requestTask.execute("start");
		}
		else{
			finishWithError("NOTACCESS");
		}
	}

	public void advanceState() {
		String url;
		// Only states 0 and 1 start work here; in states 2 and 3 the call does nothing, leaving
		// progress to polling and server replies.
		switch(state) {
		case 0:
			// フォーマット　?pname=パッケージネーム&dev=デバイス
			url = "https://billing.example/app/item/getuuid.php?pname=" + packageName;
			url +="&dev=" + deviceModel;
			Log.i("nextAct",url);
			// サーバにパッケージネームとデバイスを送りuuidを受け取る
			startRequest(url);
			break;
		case 1:
			// 支払い可能か確認
			billingService.checkMarketSupported();
			break;
		}
	}

	public void handleResponse(String response) {
		Log.i("gameInapp", response + state);
		switch(state) {
		case 0:
			// サーバからuuidがきた
			if (response.getBytes().length == 32) {
				billingService.setPayload(response);
				uuid = response;
				state = 1;
			}
			else{
				// An empty reply is reported as ACCESSERROR; any other reply is passed on as the
				// error code.
				if(response.equals("") || response == null){
					response = "ACCESSERROR";
					finishWithError(response);
				}
				else{
					finishWithError(response);
				}
			}
			break;
		case 1:
			// 支払い可能
			Log.i("gameInapp", "INAPP");
			break;
		case 2:
			// INAPPの結果を送信した応答
			Log.i("gameInapp", "PAYINFO");
			// State goes to 3 before the reply is checked, so the advanceState call below does
			// nothing either way.
			state = 3;
			if(response.equals("OK")){
				billingService.clearState();
				finishWithResponse("RESULT");
			}
			else{
				if(response.equals("") || response == null){
					response = "ACCESSERROR";
					finishWithError(response);
				}
				else{
					finishWithError(response);
				}
			}
			break;
		case 3:
			// すでに終了したよ
			break;
		}
		// Runs for every reply; any error has already set state 3 through finishWithResult, so
		// nothing restarts after a failure.
		advanceState();
	}

	public void onTimeout(){
		// Reached from PollHandler after more than 30 polls; an empty item id reports NOTPAY,
		// otherwise TIMEOUT.
		billingService.setLogging(false);
		if(itemId.equals("")){
			finishWithError("NOTPAY");
		}
		else{
			finishWithError("TIMEOUT");
		}
	}

	public void finishWithResponse(String response) {
		finishWithResult(response);
	}

	public void sendPendingPurchase(){
		String order = billingService.getSignature();
		String usInfo = billingService.getUserDay();
		// Nothing happens until the service holds a non-empty signature; queued poll messages are
		// then removed and state 2 routes the server's reply to the payinfo branch.
		if(!order.equals("")){
			if (pollHandler != null) {
				pollHandler.cancelPoll();
			}
			//INAPP終了→PAYINFO
			state = 2;
			startPurchase("https://billing.example/app/item/payinfo.php",uuid,order,usInfo);
		}
	}

	public void finishWithError(String response) {
		finishWithResult(response);
	}

	/**
	 * State 3 and released resources make late replies and advanceState calls do nothing; the
	 * caller always gets RESULT_OK and reads the outcome, error or not, from the RESPONS extra.
	 */
	public void finishWithResult(String response) {
		releaseResources();
		state = 3;
		Intent intent = new Intent(getApplicationContext(), SyronorBillingBaseActivity.class);
		intent.putExtra("RESPONS", response);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
  public void onCreate(Bundle savedInstanceState) {
		Log.i("gameInapp", "onCreate");
      super.onCreate(savedInstanceState);

		if (BillingPrefs.getCachedOrientation() != -1) {
			setRequestedOrientation(BillingPrefs.getCachedOrientation());
		}

		state = 0;
		paused = false;
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(AppResources.LayoutIds.billing);

		itemId = getIntent().getStringExtra("SYRONOR_ITEM_ID");
		packageName = getPackageName();
		String encoded = "";
		try {
            // Encoded once because advanceState appends it to a query string; if encoding fails it
            // stays empty.
            encoded = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
			Log.d("error", "" + e);

        }
		deviceModel = encoded;
        // The service gets this activity as context before use, and the callback is registered
        // with BillingBridge so service events reach this activity.
        billingService = new syronorBillingService();
        billingService.attachContext(this);
        billingCallback = new ActivityBillingCallback();
        pollHandler = new PollHandler();
        BillingBridge.setListener(billingCallback);
        uuid = billingService.getBillingInfo();
  	  Log.i("gameInapp",uuid);

        // No stored uuid starts at 0; a uuid without a signature starts at 1; a stored signature
        // starts at 2, where advanceState does nothing and the first poll posts it to the server.
        if (uuid.equals("") || uuid == null) {
        	Log.i("gameInapp", "not_uuid");
        	// uuid未取得の場合
        	state = 0;
        }
        else{
        	String order = billingService.getSignature();
        	if (order.equals("") || order == null) {
            	// 支払いトークンとっていない場合->支払い可能か確認
       		  state = 1;
        	}
        	else{
           	  // 支払い完了済み->結果をサーバへ送信
       		  state = 2;
        	}
        }
        advanceState();
    }

    @Override
    protected void onDestroy() {
    	Log.i("gameInapp", "onDestroy");
      super.onDestroy();
      releaseResources();

      System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// super.onKeyDown is never called, so default key handling is skipped; Back returns false
    	// and every other key true.
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		//終了防止
    		return false;
    	default:
    		break;
    	}
    	return true;
    }

    @Override
    protected void onPause() {
    	Log.i("gameInapp", "onPause");
    	paused=true;
      super.onPause();
      if(pollHandler != null){
    	  pollHandler.cancelPoll();
      }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
    	Log.i("gameInapp", "onResume");
      super.onResume();
      // 支払い結果のポーリングを開始
      if(pollHandler != null){
    	  // Delay 0 polls at once; pollHandler is null only after releaseResources, which this
    	  // treats as SUSPENSION.
    	  pollHandler.schedulePoll(0);
      }
      else{
      	finishWithError("SUSPENSION");
      }
    }

    @Override
    protected void onStart() {
    	Log.i("gameInapp", "onStart");
        super.onStart();
        // Registered on every start and cleared on stop, so events arriving while stopped are
        // dropped by BillingBridge.
        BillingBridge.setListener(billingCallback);
    }

    @Override
    protected void onStop() {
    	Log.i("gameInapp", "onStop");
        super.onStop();
        BillingBridge.clearListener(billingCallback);
    }

	class ActivityBillingCallback extends BillingCallback {

		public ActivityBillingCallback() {
			super(syronorBillingAct.this);
		}

		@Override
		public void onPurchaseResult(BillingResult result) {
			// RESULT_OK finishes nothing; the flow goes on through sendPendingPurchase polling for
			// a signature.
			if (result == BillingResult.RESULT_OK) {
			} else if (result == BillingResult.RESULT_USER_CANCELED) {
				finishWithError("BILLINGERROR_USER_CANCELED");
				billingService.setLogging(false);
			} else if (result == BillingResult.RESULT_SERVICE_UNAVAILABLE) {
				finishWithError("BILLINGERROR_RESULT_SERVICE_UNAVAILABLE");
			} else if (result == BillingResult.RESULT_BILLING_UNAVAILABLE) {
				finishWithError("BILLINGERROR_RESULT_BILLING_UNAVAILABLE");
			} else if (result == BillingResult.RESULT_ITEM_UNAVAILABLE) {
				finishWithError("BILLINGERROR_RESULT_ITEM_UNAVAILABLE");
			} else if (result == BillingResult.RESULT_DEVELOPER_ERROR) {
				finishWithError("BILLINGERROR_RESULT_DEVELOPER_ERROR");
			} else if (result == BillingResult.RESULT_ERROR) {
				finishWithError("BILLINGERROR_RESULT_ERROR");
			} else {
				finishWithError("BILLINGERRORNOT_SERVER");
			}
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (supported) {
				// With the service ready or an empty item id, purchase history is checked instead
				// of buying; paused is set first so onRequestChecked handles the answer.
				if(billingService.isReady() || itemId.equals("") || itemId == null) {
					paused=true;
					billingService.checkHistory();
				} else {
					billingService.requestPurchase(itemId);
					billingService.setLogging(true);
				}
			} else {
				// 決済不可

				finishWithError("BILLINGERROR_NOTSUPPORTED");
			}
		}

		@Override
		public void onRequestChecked(boolean success){
			if (paused) {

				// Success finishes nothing; the poll still has to find a signature or time out.
				if (success) {
					billingService.setLogging(false);
					Log.i("nextAct",billingService.getNotificationIds());
				} else {
					// 取得失敗
					finishWithError("BILLINGERROR_NOTREPUEST");
				}
			}
		}

		@Override
		public void onPurchaseRestored(boolean restored) {
		}

		@Override
		public void onPurchaseFinished(BillingResult result) {
            if (result == BillingResult.RESULT_OK) {
            } else if (result == BillingResult.RESULT_USER_CANCELED) {
            	finishWithError("BILLINGERROR_USER_CANCELED");
				billingService.setLogging(false);
            } else {
            	finishWithError("BILLINGERRORNOT_SERVER");
            }
		}
	}

    public class PollHandler extends Handler {
        /**
         * Never reset, so the 30-poll limit counts across pause and resume.
         */
        int pollCount = 0;

        public void schedulePoll(long delayMillis) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        public void cancelPoll() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            pollCount += 1;
            sendPendingPurchase();

            // Ticks come at resume and then each second, so onTimeout runs on the 31st tick, after
            // sendPendingPurchase has had its turn.
            if (pollCount > 30) {
            	//タイムアウト処理
              onTimeout();
            }
            // 1000ミリ秒後に再実行する
            schedulePoll(1000);
        };
    }
}
