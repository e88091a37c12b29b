/*
 * Gives lib.eula the app's R id for the consent screen layout.
 */
package lib.eula.res;

import syronor.hitpoint.mateki.R;

// lib.eulaが使うレイアウト
public final class Layouts {
    public static final int consent_activity = R.layout.consent_activity;
}
