/*
 * Wraps a context so it carries the app's chosen language. On first use it stores a default in the
 * "language" preference: "en" for English devices and "zh_TW" for all others. It then always
 * applies the stored value.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrapWithLanguage(Context context)
    {
        String defaultPreference = "en";
        String currentLanguage = Locale.getDefault().getLanguage();
        // Example: with the device set to French, "zh_TW" is stored on first run, and later device
        // changes never replace the stored value.
        if(!currentLanguage.contains(defaultPreference))
        {
            defaultPreference = "zh_TW";
        }

        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
        if(preferences.getString("language", "").isEmpty())
        {
            preferences.edit().putString("language", defaultPreference).apply();
        }

        String language = preferences.getString("language", defaultPreference);
        context = SystemHelper.updateLocale(context, language);
        return new MyContextWrapper(context);
    }
}
