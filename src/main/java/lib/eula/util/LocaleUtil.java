/*
 * Finds the locale the device's resources use, for the language choice in ConsentPrefs.
 */
package lib.eula.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

// 端末の言語設定
public final class LocaleUtil {
    /** The locale the activity's resources are shown in (the first of the list on SDK 24+). */
    public static Locale getLocale(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // From SDK 24 the configuration holds a locale list whose first entry is the primary
        // locale; earlier versions keep a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return config.getLocales().get(0);
        return config.locale;
    }
}
