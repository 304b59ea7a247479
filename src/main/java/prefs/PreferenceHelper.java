/*
 * Thin wrapper over the private "sdk_prefs" shared preferences file, kept apart from the demo's
 * "fido_demo" file.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values of the SDK kept in its own shared preferences file.
 */
public abstract class PreferenceHelper {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" for a key that was never set.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setValue(Context context, String key, String value) {
        // apply writes to disk asynchronously, but a later getString in the same process already
        // sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void removeValue(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
