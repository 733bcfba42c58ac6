package tordevik.bluetoothcomsimplify40;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings store over the SharedPreferences file named by each call: MainActivity keeps the
 * auto-connect address and the location tip's "no remind" flag here.
 */
public class DataSaveAndGet {

    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void SaveStringData(Context context, String file, String key, String value) {
        preferences(context, file).edit().putString(key, value).apply();
    }

    public static String GetStringData(Context context, String file, String key, String defaultvalue) {
        return preferences(context, file).getString(key, defaultvalue);
    }

    public static void SavebooleanData(Context context, String file, String key, boolean value) {
        preferences(context, file).edit().putBoolean(key, value).apply();
    }

    public static boolean GetbooleanData(Context context, String file, String key, boolean defaultvalue) {
        return preferences(context, file).getBoolean(key, defaultvalue);
    }
}
