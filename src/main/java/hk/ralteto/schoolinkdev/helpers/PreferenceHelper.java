/*
 * Returns the app's private SharedPreferences file, so every caller reads and writes one named
 * store.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("schoolink_pref", Context.MODE_PRIVATE);
    }
}
