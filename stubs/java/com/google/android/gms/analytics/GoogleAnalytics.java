/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry
 * serves: makes trackers from an analytics XML resource. Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** Reads the tracking id (string ga_trackingId) from the given XML resource. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int e = parser.next(); e != XmlResourceParser.END_DOCUMENT; e = parser.next()) {
                // Reads only ga_trackingId; the library also applies the file's other settings,
                // such as ga_autoActivityTracking.
                if (e == XmlResourceParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad analytics config " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
