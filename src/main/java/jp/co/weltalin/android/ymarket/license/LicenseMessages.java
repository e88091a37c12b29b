/*
 * Maps license error codes to Japanese dialog titles and messages; the two switches must list the
 * same codes.
 */
package jp.co.weltalin.android.ymarket.license;

public class LicenseMessages {
	public static String getErrorTitle(int code) {
		// Codes 300 to 399 get an empty title, e.g. 350 gives "", while 400 gets the generic one.
		if (299 < code && code < 400)
			return "";
		// Codes 202 (cancelled), 205, 206 and 207 (timeout) get specific text; any other code gets
		// a generic license error.
		switch (code) {
		case 202:
			return "ライセンス認証を中断する";
		case 205:
			return "アプリのデータが不正です";
		case 206:
			return "データが不正です";
		case 207:
			return "タイムアウトしました";
		default:
			return "ライセンスエラー";
		}
	}

	public static String getErrorMessage(int code) {
		// Same 300 to 399 range as getErrorTitle, so title and message are blank together.
		if (299 < code && code < 400) {
			return "";
		}
		switch (code) {
		case 202:
			return "ライセンス認証をキャンセルしました。\n"
					+ "認証が完了していないためアプリを起動させることはできません。\n"
					+ "中断してアプリを終了しますか？";
		case 205:
			return "インストールしたアプリに何らかの問題がありました。\n"
					+ "アプリをインストールし直してから再度アプリを起動させてください。";
		case 206:
			return "Yahoo!マーケットアプリに何らかの問題があります。\n"
					+ "Yahoo!マーケットアプリをインストールし直してから再度アプリを起動させてください。";
		case 207:
			return "タイムアウトしました。\n再度アプリを起動させてください。";
		default:
			return "ライセンス認証中にエラーが発生しました。\n一度、アプリを終了させて、再度お試しください。\nエラーが再度発生した場合は少し時間をおいてからお試しください。";
		}
	}
}
