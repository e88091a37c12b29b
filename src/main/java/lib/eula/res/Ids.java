/*
 * Maps the view id that lib.eula looks up to the app's R id.
 */
package lib.eula.res;

import syronor.hitpoint.mateki.R;

// lib.eulaが使うビューID
public final class Ids {
    public static final int consent_webview = R.id.consent_webview;
}
