/*
 * Points lib.eula's string names at the app's R string ids. The values are resource ids for calls
 * such as setTitle, not text.
 */
package lib.eula.res;

import syronor.hitpoint.mateki.R;

// lib.eulaが使う文字列
public final class Strings {
    public static final int error_title = R.string.error_title;
    public static final int error_message = R.string.error_message;
    public static final int ok = R.string.ok;
    public static final int notice_message = R.string.notice_message;
    public static final int back_key_message = R.string.back_key_message;
}
