/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry
 * serves: builds a hit's parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "appview");
            return hit;
        }
    }
}
