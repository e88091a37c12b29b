/*
 * Shows a support dialog whose buttons either compose a support e-mail, open an FAQ page, or just
 * close. All button and body text, the mail preamble and the FAQ address are string resources
 * looked up by name at runtime, so the app must define every one of those names. The e-mail body
 * lists package name, the caller's app id, version name, device model and OS release.
 */
package game.syronor.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

public class SupportHelper {

	/**
	 * Returns the label the package manager reports for this app, or an empty string if the
	 * package lookup throws NameNotFoundException.
	 */
	public static final String getAppName(Context context) {
		PackageManager pm = context.getPackageManager();
		String appName = "";
		try {
			appName = pm.getApplicationLabel(
					pm.getApplicationInfo(context.getPackageName(), 0)
					)
				.toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	/**
	 * Resolves a string resource by its name rather than by a compiled R id; an unknown name
	 * yields id 0, and getString then throws.
	 */
	private static String getStringResource(Context context, String name) {
		Resources r = context.getResources();
		int id = r.getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}

	public static void showSupport(final Context context, final String appid,
			final String inquiry) {
		showSupportDialog(context, appid, inquiry);
	}

	public static void showSupportDialog(final Context context,
			final String appid, final String inquiry) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getStringResource(context, "sm_dialog_body"));
		builder.setPositiveButton(
				getStringResource(context, "sm_button_inquiry"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendInquiryMail(context, appid, inquiry);
					}
				});
		builder.setNeutralButton(getStringResource(context, "sm_button_faq"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openFaq(context);
					}
				});
		builder.setNegativeButton(
				getStringResource(context, "sm_button_cancel"),
				new DialogInterface.OnClickListener() {
					// Cancel does nothing itself; the dialog simply closes.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Activity の場合は UI スレッドで表示する
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					builder.create().show();
				}
			});
		} else {
			// A non-Activity context shows the dialog directly, so the caller must already be on
			// the UI thread.
			builder.create().show();
		}
	}

	private final static void openFaq(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getStringResource(
				context, "sm_faq_url")));
		// NO_HISTORY keeps the browser activity off the back stack once the user leaves it.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(i);
	}

	private final static void sendInquiryMail(Context context, String appid,
			String inquiry) {
		StringBuffer strBuf = new StringBuffer();
		try {
			// Body order: resource preamble first, then one "Key:value" line per field, ending
			// with an extra blank line.
			strBuf.append(getStringResource(context, "sm_mail_body"));
			strBuf.append("Package:" + context.getPackageName() + "\n");
			strBuf.append("AppID:" + appid + "\n");

			String versionName = "";
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				// If the lookup fails, versionName stays empty and the line reads "Version:".
				versionName = pi.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			strBuf.append("Version:" + versionName + "\n");
			strBuf.append("Device:" + Build.MODEL + "\n");
			strBuf.append("OS:" + Build.VERSION.RELEASE + "\n");
			strBuf.append("\n");
		} catch (Exception e) {
			// If anything throws while building, the exception text is appended after whatever
			// fields were already written.
			strBuf.append(e.toString());
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:support@mail.example"));
		// Subject is the model in parentheses followed by the app label, e.g. model "Pixel 7" and
		// label "Foo" give "(Pixel 7)Foo".
		intent.putExtra(Intent.EXTRA_SUBJECT, "(" + Build.MODEL
				+ ")" + getAppName(context));
		intent.putExtra(Intent.EXTRA_TEXT, strBuf.toString());
		// NEW_TASK lets startActivity work even when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
