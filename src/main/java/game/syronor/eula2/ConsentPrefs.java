/*
 * Keeps the consent and EULA page HTML for each language, the two version lists and each
 * language's agreement code in one private SharedPreferences file. Each key is a fixed prefix plus
 * the language, so entries of different languages never overlap. Static helpers read without an
 * instance. The instance writers use apply, which updates memory at once and writes to disk later.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import lib.eula.util.LocaleUtil;

/**
 * 同意確認の保存データ
 * The consent and EULA pages per language with their version lists ("X_Y,...": version X of
 * language Y), and the agreement given per language.
 */
public class ConsentPrefs {
    private static final String PREFS = "SYRONOR_EULA2";
    private static final String CONSENT_VERSIONS = "consent_versions";
    private static final String EULA_VERSIONS = "eula_versions";
    private static final String CONSENT_FORM = "consent_form_";
    private static final String EULA_FORM = "eula_form_";
    private static final String AGREEMENT = "agreement_";

    private final SharedPreferences prefs;

    public ConsentPrefs(Activity activity) {
        prefs = prefs(activity);
    }

    /**
     * Every helper opens the same file by name, so static and instance calls see the same data.
     */
    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The language whose pages are shown, as ConsentActivity picks it: the device language
     * ("zh-Hant" for Taiwan and Hong Kong), else "en", else "ja" when no consent page of it is
     * stored.
     */
    public static String currentLanguage(Activity activity) {
        Locale locale = LocaleUtil.getLocale(activity);
        String language = locale.getLanguage();
        // Only Taiwan and Hong Kong map to "zh-Hant"; zh in any other country stays "zh".
        if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("TW") || country.equals("HK")) language = "zh-Hant";
        }
        String versions = storedConsentVersions(activity);
        // indexOf searches the whole list text, so the language only has to appear somewhere in
        // it. With the list "3_ja,2_en" and the language "zh-Hant", "en" is tried next and found.
        // With an empty list both lookups fail, so the result is "ja".
        if (versions.indexOf(language) == -1) {
            language = "en";
            if (versions.indexOf(language) == -1) language = "ja";
        }
        return language;
    }

    public static String loadEulaHtml(Activity activity, String language) {
        // Returns "" when no page of that language has been saved.
        return prefs(activity).getString(EULA_FORM + language, "");
    }

    public static String loadConsentHtml(Activity activity, String language) {
        return prefs(activity).getString(CONSENT_FORM + language, "");
    }

    public static String storedConsentVersions(Activity activity) {
        return prefs(activity).getString(CONSENT_VERSIONS, "");
    }

    public static String eulaVersions(Activity activity) {
        return prefs(activity).getString(EULA_VERSIONS, "");
    }

    /** Drops the agreement of every language. */
    public static void clearConsent(Activity activity) {
        SharedPreferences p = prefs(activity);
        SharedPreferences.Editor editor = p.edit();
        // Removals are gathered in one editor while the keys from getAll are walked, then all
        // applied together after the loop.
        for (String key : p.getAll().keySet()) {
            if (key.startsWith(AGREEMENT)) editor.remove(key);
        }
        editor.apply();
    }

    /** Writes what was stored so far to disk before going on. */
    public static void commitEula(Activity activity) {
        prefs(activity).edit().commit();
    }

    /** The code the consent page gave with Agree for the language, "" when none. */
    public String getAgreement(String language) {
        return prefs.getString(AGREEMENT + language, "");
    }

    public boolean isAccepted(String language) {
        // Only the key's presence counts: an agreement saved as "" still reads as accepted, while
        // getAgreement returns "".
        return prefs.contains(AGREEMENT + language);
    }

    /** A new version of the language's pages came: its old agreement no longer holds. */
    public void removeAgreement(String language) {
        prefs.edit().remove(AGREEMENT + language).apply();
    }

    public void saveConsentForm(String html, String language) {
        // apply updates the shared in-memory copy at once, so a static load right after sees the
        // new page.
        prefs.edit().putString(CONSENT_FORM + language, html).apply();
    }

    public void saveConsentVersions(String versions) {
        prefs.edit().putString(CONSENT_VERSIONS, versions).apply();
    }

    public void saveEulaForm(String html, String language) {
        prefs.edit().putString(EULA_FORM + language, html).apply();
    }

    public void saveEulaVersions(String versions) {
        prefs.edit().putString(EULA_VERSIONS, versions).apply();
    }

    public void saveAgreement(String language, String code) {
        prefs.edit().putString(AGREEMENT + language, code).apply();
    }
}
