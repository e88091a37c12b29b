/*
 * Runs the purchase activation screen. onResume either asks the user to proceed (dialog 1) or, on
 * a VIEW intent, goes straight into startActivation. startActivation reads endpoint URLs from
 * manifest meta-data, then either opens the browser page or parses an id and device details from
 * the incoming URI and sends them with IMSI and IMEI to the server on a background task.
 * handleServerResponse parses a "code:hexSignature" reply, stores a successful activation in the
 * syronorPref preferences, and otherwise shows a failure dialog built from ActivationManager's log
 * entries. The static activationCrc is shared by the cached check, response parsing and saving,
 * and ActivationManager.inProgress is set and cleared around each outcome.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * 認証用 本体
 */
public final class CActivation extends Activity {
	/**
	 * Shared by isActivatedCached, handleServerResponse and savePreferences. It comes from
	 * debugCRC meta-data, stored preferences or the server's signature, and is saved as
	 * SYRONOR_CRC; a stored value must be above zero for the cached check to pass.
	 */
	private static long activationCrc;
	/**
	 * Set to this in onResume and handed to ActivationManager callbacks from dialogs; null until
	 * onResume has run.
	 */
	private CActivation activity;
	private String appId;

	/**
	 * Parsed as an int in startActivation; any value that parses to something other than unsetCode
	 * takes the server-request path even without a VIEW intent.
	 */
	private String debugValue; // debug用の隠しメニュー呼び出し時の値

	/** 「ユーザー（Google）登録なし」がセットされるユーザーID */
	private String userId = "";

	/**
	 * Falls back to a default when meta-data gives none; openBrowser appends appId and a timestamp
	 * to it.
	 */
	static String browserUrl = ""; //アプリ起動のURL

	/**
	 * The base of the server request; appId and the query parameters are appended directly, so it
	 * must end ready to take the app code.
	 */
	private String accessUrl = "";

	public CActivation() {
		unsetCode = -1320923751;
	}

	/**
	 * Sentinel compared against the parsed debug value; a missing or non-numeric debug entry also
	 * yields this value.
	 */
	private final int unsetCode;

	/**
	 * web認証メソッド
	 */
	private final void startActivation() {
		try {
			// Without a mobile connection the notice in dialog 3 is shown, and its OK leads to the
			// failure dialog, which lists this flagged entry.
			if (!DeviceInfo.isMobileConnected(getApplicationContext())) {
				ActivationManager.addLogEntry(new LogEntry()
						.setIndex(305)
						.setKey("3Gアクセス")
						.setValue(getString(ResourceIds.StringIds.ka_access_3g))
						.setFlag(true));
				showDialog(3);
				return;
			}

			// Any failure while reading meta-data is caught below, and the finally block still
			// fills in the default URLs; appId can stay null in that case.
			final ApplicationInfo app = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			appId = app.metaData.getString("appID");
			accessUrl = app.metaData.getString("accessURL");
			browserUrl = app.metaData.getString("browserURL");
			debugValue = app.metaData.getString("debug");
			// Long.decode accepts decimal or 0x-prefixed text; anything else throws
			// NumberFormatException, which is ignored and leaves activationCrc unchanged.
			if (app.metaData.getString("debugCRC") != null) {
				activationCrc = Long.decode(app.metaData.getString("debugCRC"));
			}
		} catch (final NumberFormatException e) {
			//数値フォーマット例外
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (browserUrl == null || browserUrl.equals("")) {
				//URLが取れてない場合、デフォルトを
				browserUrl = "https" + "://android.acme.example/link/cookieget.php?app_code=";
			}
			if (accessUrl == null || accessUrl.equals("")) {
				//認証用URL、デフォルト指定
				accessUrl = "https" + "://android.acme.example/link/certify.php?app_code=";
			}
		}

		final Intent intent = this.getIntent();
		final String action = intent.getAction();
		final String activity = intent.getStringExtra("ACTIVATION");

		int _debug = unsetCode;
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing debug entry
			// keeps unsetCode.
			_debug = Integer.parseInt(debugValue);
		} catch (NumberFormatException e) {
			_debug = unsetCode;
		}

		// A launch without a VIEW action and without a debug value chooses between reporting a bad
		// launch, opening the browser and confirming a prior activation; every other launch parses
		// the URI and contacts the server.
		if (!Intent.ACTION_VIEW.equals(action) && (_debug == unsetCode)) {
			// After this dialog, control still falls through to showFailedDialog below.
			if (Intent.ACTION_MAIN.equals(action)) {
				new AlertDialog.Builder(this)//
						.setTitle("起動方法が正しくありません")//
						.setMessage("エラーコード：なし")//
						.show();
			} else if (activity != null) {
				// Missing SIM identifiers end the method here without any dialog.
				if ((DeviceInfo.getImsi(this) == null) || (DeviceInfo.getImei(this) == null)) {
					// SIMがない
					return;
				} else {
					// 認証チェック
					if (!isActivatedCached(this)) {
						// Not yet activated, so the browser page is opened with appId and a
						// timestamp and this method ends.
						openBrowser();
						return;
					} else {
						new AlertDialog.Builder(this)//
								.setTitle("認証済みです")//
								.setPositiveButton("OK",//
										new DialogInterface.OnClickListener() //
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) //
											{
												finishAuthorization();
											}
										})//
								.setMessage("認証の必要はありません")//
								.show();
						return;
					}
				}
			} else {
				Log.e("Acme Activation", "認証で不明なエラーで落ちました。");
			}

			showFailedDialog(); //落ちたらコチラへ
			return;
		} else {
			// u_id取得、品目、OSバージョン、キャリアの値を飛ばす
			try {
				final Uri uri = intent.getData();
				final String[] uriparams = uri.toString().split("&");
				String device = "";
				String osversion = "";
				String carrier = "";
				try {
					userId = uriparams[0].split("=")[1];
					device = uriparams[1].split("=")[1];
					osversion = uriparams[2].split("=")[1];
					carrier = uriparams[3].split("=")[1];

					// The literal "NO DATA" is sent as "NODATA" and is recorded as a flagged
					// entry, so its text appears in the failure dialog.
					if (userId.equals("NO DATA")) {
						//DATA部分がクッキーなし
						userId = "NODATA";
						if (ActivationManager.isInitialized()) {
							ActivationManager.addLogEntry(new LogEntry()
									.setIndex(301)
									.setKey("クッキーがありません")
									.setValue(getString(ResourceIds.StringIds.ka_invalid_cookie))
									.setFlag(true));
						}
					}
				} catch (final Exception e) {
					// 受け取れなかった値は空のまま送る
					if (ActivationManager.isInitialized()) {
						ActivationManager.addLogEntry(new LogEntry()
								.setIndex(302)
								.setKey("フォーマットエラー")
								.setFlag(false));
					}
				}
				// Values are concatenated without URL encoding; a null IMSI or IMEI appears as the
				// text "null".
				final String url = accessUrl
						+ appId + "&u_id=" + userId//
						+ "&si=" + DeviceInfo.getImsi(this) //
						+ "&ei=" + DeviceInfo.getImei(this) //
						+ "&device_name=" + device //
						+ "&os_version=" + osversion //
						+ "&carrier=" + carrier;

				// The request runs off the main thread. handleServerResponse then runs on the main
				// thread with the body, with an empty string for a non-200 reply, or with null
				// after an exception.
				new AsyncTask<Integer, Void, String>() {
					@Override
					protected String doInBackground(Integer... params) {
						return fetchUrl(url);
					}

					// 非同期処理が終了後、結果をメインスレッドに返す
					@Override
					protected void onPostExecute(String data) {
						handleServerResponse(data);
					}
				}.execute();
			} catch (Exception e) {
				// やばい転び方をしたときを想定
				Log.e("デバッグ実行、もしくは致命的なエラー", e.toString());
				// A null URI from the intent also ends here, through the exception, without any
				// dialog.
				return;
			}
		}
	}

	/**
	 * プリファレンスの消去に使う
	 */
	public static synchronized void clearPreferences(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"syronorPref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Every key in syronorPref is removed, including SYRONOR_ID; when there are no keys,
		// nothing is committed.
		Map<String, ?> keys = pref.getAll();
		if (keys.size() > 0) {
			for (Iterator<String> iter = keys.keySet().iterator(); iter.hasNext(); ) {
				String key = iter.next();
				editor.remove(key);
			}
			editor.commit();
		}
	}

	/**
	 * 認証終了並びコールバック
	 */
	private void finishAuthorization() {
		// 認証終了時にコールバックを呼び出す
		ActivationManager.inProgress = false;
		ActivationManager.callback.returnToCaller(this);
	}


	/**
	 * 認証済みかどうか
	 */
	public static boolean isActivatedCached(final Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences(
					"syronorPref", Activity.MODE_PRIVATE);
			// With a mobile connection, both IMEI and IMSI must match the stored values; otherwise
			// only IMEI is compared. The whole conjunction is the ternary's condition, and because
			// && short-circuits, activationCrc is reloaded from SYRONOR_CRC only after the
			// identifiers match. A stored CRC of 0 gives false even when the OK flag is true.
			if (DeviceInfo.isMobileConnected(context)) {
				return (DeviceInfo.normalize(DeviceInfo.getImei(context))
						.equals(pref.getString("SYRONOR_IMEI", "")) &&
						DeviceInfo.normalize(DeviceInfo.getImsi(context))
								.equals(pref.getString("SYRONOR_IMSI", ""))) && (activationCrc = pref.getLong("SYRONOR_CRC", 0L)) > 0 ?
						pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false) :
						false;
			} else {
				return DeviceInfo.normalize(DeviceInfo.getImei(context)).equals(pref.getString("SYRONOR_IMEI", "")) &&
						(activationCrc = pref.getLong("SYRONOR_CRC", 0L)) > 0 ?
						pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false) :
						false;
			}
		} catch (Exception e) {
			Log.e("Acme Activation", "check preference" + e.toString());
			// Any exception during the check counts as not activated.
			return false;
		}
	}

	private static final String fetchUrl(String baseUrl) {
		String result = "";
		Proxy proxy = null;
		// An HTTP proxy is used only when both proxy system properties are set.
		if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null) {
			int portNo = Integer.parseInt(System.getProperty("http.proxyPort"));
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					System.getProperty("http.proxyHost"), portNo));
		}
		final HttpURLConnection connection;
		try {
			URL url = new URL(baseUrl);
			connection = (HttpURLConnection) (proxy != null ? url.openConnection(proxy)
					: url.openConnection());
			connection.setRequestMethod("GET");
			// Redirects are not followed, so a 3xx reply is handled like any other non-200 reply
			// and yields an empty string.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.connect();

			// handleServerResponse reads the empty result of a non-200 reply as an invalid code
			// (-1), and the null returned after an exception as code 0.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuffer response = new StringBuffer();

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
				String line;
				// Lines are joined without separators, so a multi-line body becomes one string.
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				reader.close();

				result = response.toString();
			}
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	private void showFailedDialog() {
		if (ActivationManager.callback != null) {
			// The caller is notified before the failure dialog appears; activity is the instance
			// recorded in onResume.
			ActivationManager.callback.onActivityStopped(activity);
		}
		ActivationManager.inProgress = false;
		// Dialog 0 builds its message from the current log entries.
		showDialog(0);
	}

	/**
	 * プリファレンスの保存
	 */
	private void savePreferences(final Context context) {
		final SharedPreferences pref = context.getSharedPreferences(
				"syronorPref", Activity.MODE_PRIVATE);
		// A zero CRC, as from a reply without a signature, is stored as Long.MAX_VALUE so the > 0
		// test in isActivatedCached still passes.
		if (activationCrc == 0L)
			activationCrc = Long.MAX_VALUE;
		final SharedPreferences.Editor editor = pref.edit();
		final String imei = DeviceInfo.getImei(context);
		final String imsi = DeviceInfo.getImsi(context);

		final String new_imei = DeviceInfo.normalize(imei);
		final String new_imsi = DeviceInfo.normalize(imsi);

		if (imei != null) { // 個体識別番号がnullの場合は保存しない。
			editor.putBoolean("SYRONOR_ACTIVATION_IS_OK", true);
			editor.putString("SYRONOR_IMEI", new_imei);
			editor.putString("SYRONOR_IMSI", new_imsi);
			editor.putLong("SYRONOR_CRC", activationCrc);
		}
		// The user id is written even when the identifiers are not, so a null IMEI leaves the
		// activation flag unset.
		editor.putString("SYRONOR_ID", userId);
		editor.commit();
	}

	private final void openBrowser() {
		final Intent intent = new Intent("android.intent.action.VIEW", //
				Uri.parse(browserUrl + appId + "&stime=" + System.currentTimeMillis()));
		// NO_HISTORY means the started activity is not kept in the history stack once the user
		// leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	/**
	 * サーバー側からの応答を処理する
	 */
	void handleServerResponse(String response) {
		// Stays true unless code 1 succeeds, so every other outcome, 500 included, ends in the
		// failure dialog.
		boolean isError = true;
		int errorCode;

		// 何も取得できなかったサーバーエラー処理
		if (response == null) {
			if (ActivationManager.isInitialized()) {
				ActivationManager.addLogEntry(new LogEntry()
						.setIndex(304)
						.setKey("サーバー応答しない")
						.setValue(getString(ResourceIds.StringIds.ka_server_failure))
						.setFlag(true));
			}
			// No reply is handled like a not-purchased answer, so the log gets both the 304 entry
			// and the flagged entry from case 0.
			errorCode = 0;
		}

		/////////////////////////////////////////////////////////////////////////////////////
		// ここからサーバーのレスポンスを受け取り顧客の認証処理
		/////////////////////////////////////////////////////////////////////////////////////
		else {

			// コードと署名を個別に受け取る
			final String code;
			final String signature;

			// stringsplit　[0]がレスポンスコード、[1]が署名
			String[] res = response.split(":");
			code = res[0];
			signature = res.length > 1 ? res[1] : "0";

			try {

				errorCode = Integer.parseInt(code);
				activationCrc = Long.decode("0x" + signature);

			} catch (NumberFormatException e) {
				errorCode = -1;
				if (ActivationManager.isInitialized()) {
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(303)
							.setKey("不正な返り値")
							.setFlag(false));
				}
			}
		}

		switch (errorCode) {
			case 0: { // 顧客が未購入の場合
				if (ActivationManager.isInitialized()) {
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(0)
							.setKey("未購入")
							.setValue(getString(ResourceIds.StringIds.ka_not_purchased))
							.setFlag(true));
				}
			}
			break;
			case 1: { // 正当な購入者の場合
				// Without an initialized manager this returns silently: nothing is saved and no
				// dialog is shown.
				if (!ActivationManager.isInitialized()) {
					return;
				}
				// Saving uses the activationCrc just decoded; the OK button of dialog 2 then calls
				// finishAuthorization.
				savePreferences(this);
				showDialog(2);
				ActivationManager.inProgress = false;
				isError = false;
			}
			break;
			case 2: { // 違う端末の場合
				if (ActivationManager.isInitialized()) {
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(2)
							.setKey("違う端末")
							.setValue(getString(ResourceIds.StringIds.ka_different_device))
							.setFlag(false));
				}
			}
			break;
			case 3: { // 非対応端末の場合
				if (ActivationManager.isInitialized()) {
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(3)
							.setKey("非対応")
							.setValue(getString(ResourceIds.StringIds.ka_invalid_device))
							.setFlag(false));
				}
			}
			break;
			case 500: {
				// Wipes the stored activation; isError stays true, so the failure dialog follows
				// this one.
				clearPreferences(this);
				new AlertDialog.Builder(this)//
						.setTitle("消去")//
						.setMessage("認証情報を端末から消去(デバッグ用)")//
						.show();
			}
			break;

			case 999: {
				if (ActivationManager.isInitialized()) {
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(999)
							.setKey("不明なエラー")
							.setValue("サーバーが不明なエラーと返してきました")
							.setFlag(false));
				}
			}
			break;

			default: {
				if (ActivationManager.isInitialized()) {
					// Unlisted codes, including -1 from a parse failure, log the code itself plus
					// a 303 entry.
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(errorCode)
							.setKey("不明なエラー")
							.setValue("不正な入力")
							.setFlag(false));
					ActivationManager.addLogEntry(new LogEntry()
							.setIndex(303)
							.setKey("不明なエラー")
							.setValue("不正な入力")
							.setFlag(false));
				}
			}
			break;
		}

		/////////////////////////////////////////////////////////////////////////////////////
		// ここまでサーバーのレスポンスを受け取り顧客の認証処理
		/////////////////////////////////////////////////////////////////////////////////////

		// 認証に失敗した場合
		if (isError) {
			showFailedDialog();
		}
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Pressing Back moves the whole task to the background instead of closing the activity;
		// the key release is consumed by returning true.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// バックキーでホームに落ちるようにする
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				moveTaskToBack(true);
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void openSyronorContactPage() {
		ApplicationInfo app = null;
		try {
			app = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final String appId = app.metaData.getString("appID");
		String contactUrl;
		try {
			contactUrl = app.metaData.getString("contactURL");
		} catch (Exception e) {
			contactUrl = null;
		}
		// Uses the contactURL meta-data when present, or a default page otherwise; appId is
		// appended in both cases.
		final String url = contactUrl == null ? "https" + "://android.acme.example/link/site.php?toi=1&app=" : contactUrl;

		final Intent intent = new Intent("android.intent.action.VIEW", //
				Uri.parse(url + appId));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		// The log is cleared so entries from this attempt are not reported again.
		ActivationManager.clearLogEntries();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			// Failure dialog. If any entry is flagged, the flagged values are listed, then
			// failed_message2 and every index. If none is flagged, it shows failed_message3 and
			// the indexes. With no entries, only the empty-error text appears. A null server reply
			// gives flagged entries 304 and 0, so both values and both indexes appear.
			if (id == 0) {
				String message = getString(ResourceIds.StringIds.ka_failed_message);
				boolean hasNotPurchasedDialog = false;
				for (LogEntry entry : ActivationManager.getLogEntries()) {
					if (entry.flag == true) {
						hasNotPurchasedDialog = true;
						message += "\n"
								+ getString(ResourceIds.StringIds.ka_bracket_d)
								+ entry.value
								+ getString(ResourceIds.StringIds.ka_bracket_c);
					}
				}
				if (!hasNotPurchasedDialog) {
					// flagが立ったエントリーがない場合はindex表示に切り替える
					message = getString(ResourceIds.StringIds.ka_failed_message3);
					for (LogEntry entry : ActivationManager.getLogEntries()) {
						message += getString(ResourceIds.StringIds.ka_bracket_o)
								+ entry.index
								+ getString(ResourceIds.StringIds.ka_bracket_c);
					}
				}
				if (hasNotPurchasedDialog) {
					message += getString(ResourceIds.StringIds.ka_failed_message2);
					for (LogEntry entry : ActivationManager.getLogEntries()) {
						message += getString(ResourceIds.StringIds.ka_bracket_o)
								+ entry.index
								+ getString(ResourceIds.StringIds.ka_bracket_c);
					}
				}
				if (ActivationManager.getLogEntries().isEmpty()) {
					message = getString(ResourceIds.StringIds.ka_empty_error);
				}
				return new AlertDialog.Builder(this)//
						.setTitle(getString(ResourceIds.StringIds.ka_failed))
						.setCancelable(false)//
						.setMessage(message)//
						.setPositiveButton(
								getString(
										ResourceIds.StringIds.ka_quit_button),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Quit clears the log, then either hands off to the
										// manager or finishes this activity when the manager is
										// not initialized.
										ActivationManager.clearLogEntries();
										if(ActivationManager.isInitialized()) {
											ActivationManager.callback.moveToBackground(activity);
										} else {
											finish();
										}
									}
								})//
						.setNegativeButton(
								getString(ResourceIds.StringIds.ka_syronor_web),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										openSyronorContactPage();
									}
								})//
						.create();
			}
			// Confirmation shown for a launch without a VIEW action: proceeding runs
			// startActivation, while cancelling moves the caller to the background and clears
			// inProgress.
			if (id == 1) {
				return new AlertDialog.Builder(this)//
						.setTitle(getString(
								ResourceIds.StringIds.ka_thanks_title))
						.setCancelable(false)//
						.setMessage(getString(
								ResourceIds.StringIds.ka_thanks_purchase))//
						.setPositiveButton(
								getString(ResourceIds.StringIds.ka_proceed),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										startActivation();
									}
								})//
						.setNegativeButton(
								ResourceIds.StringIds.ka_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (ActivationManager.callback != null) {
											ActivationManager.callback.moveToBackground(activity);
										}
										ActivationManager.inProgress = false;
									}
								})//
						.create();
			}
			if (id == 2) {
				return new AlertDialog.Builder(this)//
						.setTitle(
								getString(ResourceIds.StringIds.ka_success))
						.setCancelable(false)//
						.setPositiveButton("OK", //
								new DialogInterface.OnClickListener() //
								{
									public void onClick(DialogInterface dialog,
														int which) //
									{
										finishAuthorization();
									}
								})//
						.setMessage(getString(
								ResourceIds.StringIds.ka_success_dialog))//
						.create();
			}
			// Shown when there is no mobile connection; its OK leads to the failure dialog.
			if (id == 3) {
				return new AlertDialog.Builder(this)
						.setMessage(
								ResourceIds.StringIds.ka_access_3g)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										showFailedDialog();
									}
								})//
						.create();
			}
			// OK sends a bug report through ActivationManager; Cancel moves the caller to the
			// background.
			if (id == 4) {
				return new AlertDialog.Builder(this)//
						.setMessage(
								ResourceIds.StringIds.ka_mailconfirm)
						.setCancelable(false)//
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										ActivationManager.sendBugReport();
									}//
								})//
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										ActivationManager.callback.moveToBackground(activity);
									}
								})
						.create();
			}
			return super.onCreateDialog(id);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building a dialog yields an empty dialog built on the activity
			// field.
			return new AlertDialog.Builder(activity).create();
		}
	}

	@Override
	protected void onDestroy() {
		this.finish();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Records this instance for the callbacks before any dialog can fire.
		activity = this;

		// 起動してすぐに認可を走らせないよう、インテントを見て動きを変える
		final Intent intent = getIntent();
		final String action = intent.getAction();

		// A launch without a VIEW action asks the user first; a VIEW launch starts activation
		// immediately.
		if (!Intent.ACTION_VIEW.equals(action)) {
			showDialog(1);
			ActivationManager.inProgress = true;
		}else {
			ActivationManager.inProgress = false;
			startActivation();
		}

		// The toast is shown in every mode except Both.
		if(ActivationManager.getMode() != ActivationManager.ActivationMode.Both) {
			Toast.makeText(this, "起動しています・・・", Toast.LENGTH_SHORT).show();
		}

		// Runs after the activation path has started: a bad signature in a non-debuggable build
		// adds entry 111 and shows the failure dialog, whatever startActivation began.
		if ((!DeviceInfo.isSignatureValid(this)
				&& !DeviceInfo.isDebuggable(this.getApplicationContext()))) {
			Log.w("Acme Activation", "署名が間違っています！！！！");
			ActivationManager.addLogEntry(new LogEntry()
					.getInstance()
					.setIndex(111)
					.setValue("署名エラー"));
			showFailedDialog();
		} else {
			Log.v("Acme Activation", "署名は問題ないです。"
					+ (DeviceInfo.isDebuggable(this.getApplicationContext()) ? "デバッグモードで起動中。" : ""));
		}
	}
}
