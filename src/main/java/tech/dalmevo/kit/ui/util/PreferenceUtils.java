package tech.dalmevo.kit.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Flags kept in the kit's own preferences file, apart from the host app's preferences.
 */
public final class PreferenceUtils {

    private static final String PREFERENCES_NAME = "scantokit";

    private PreferenceUtils() {
    }

    /**
     * Returns false for a flag never written.
     */
    public static boolean readBooleanPreference(@NonNull Context context, @NonNull String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void writeBooleanPreference(@NonNull Context context, @NonNull String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
