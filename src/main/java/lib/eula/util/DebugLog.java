/*
 * Sends lib.eula's debug messages to logcat at debug level, under the caller's tag.
 */
package lib.eula.util;

import android.util.Log;

// デバッグログ
public final class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
