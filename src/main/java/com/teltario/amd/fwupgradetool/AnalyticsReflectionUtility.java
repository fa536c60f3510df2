/*
 * Resolves the usage-data setting's key by reflection, falling back to a fixed key, then reads
 * that setting as an integer or watches its URI. Each public method looks the key up again, so no
 * state is kept between calls.
 */
package com.teltario.amd.fwupgradetool;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

/** Reads and watches the user's "send usage data" switch in the system settings.
 *  The vendor's framework names that setting in Settings.System; a stock framework lacks it. */
public class AnalyticsReflectionUtility {
    private static final String TAG = "AnalyticsReflectionUtility";
    private static final String SETTINGS_FIELD = "ASUS_ANALYTICS";
    private static final String DEFAULT_SETTINGS_KEY = "asus_analytics";

    static String getSettingsKey() {
        try {
            // The field is static, hence get(null); any failure, such as a missing field or
            // non-String value, yields the default key.
            return (String) Settings.System.class.getField(SETTINGS_FIELD).get(null);
        } catch (Exception e) {
            Log.v(TAG, "Settings.System." + SETTINGS_FIELD + " not found, using " + DEFAULT_SETTINGS_KEY);
            return DEFAULT_SETTINGS_KEY;
        }
    }

    public static boolean getEnableAsusAnalytics(Context context) {
        // An absent setting reads as 0; only exactly 1 counts as enabled, so 2 means off.
        return Settings.System.getInt(context.getContentResolver(), getSettingsKey(), 0) == 1;
    }

    public static void registerContentObserver(Context context, ContentObserver observer) {
        // False limits notifications to this exact URI, not URIs beneath it.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(getSettingsKey()), false, observer);
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
