package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

/**
 * Device, locale and version facts used by the start-up, sync and push code.
 */
public class SystemHelper {

    /**
     * Returns a context whose resources use the given language, written as "en", "zh_TW" or
     * "zh_CN"; the default locale follows it so LanguageHelper agrees with the resources.
     */
    public static Context updateLocale(Context context, String language) {
        // "zh_TW" gives language "zh" and country "TW". Any parts after the second are ignored.
        String[] parts = language.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // setDefault is process-wide, so it also changes how DateTimeHelper writes names.
        Locale.setDefault(locale);

        // The configuration is copied, so the original context keeps its own locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static boolean supportsGooglePlayServices(Context context) {
        // Only SUCCESS counts; services that are present but need an update count as unsupported.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The device id the server gave at registration (pref "udid"), or null before registration.
     */
    public static String getDeviceUdid(Context context) {
        return PreferenceHelper.getSharedPreferences(context).getString("udid", null);
    }

    public static String getDeviceType(Context context) {
        return "android";
    }

    /**
     * Compares dotted versions part by part as numbers: positive when first is newer than second,
     * e.g. "1.10.0" against "1.9" gives 1. Missing parts count as 0.
     */
    public static Integer compareVersions(String first, String second) {
        // Surrounding spaces are trimmed. For example, "1.2" against "1.2.0" gives 0.
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? versionPart(a[i]) : 0;
            int y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                // The result is only ever -1, 0 or 1.
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        // Only a part's leading digits count: "3-beta" gives 3 and "rc1" gives 0. Digits beyond
        // int range throw NumberFormatException.
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "0" compares equal to "0.0" and below any version with a non-zero part.
            return "0";
        }
    }

    /**
     * The MQTT push service is not needed where Google Play services deliver push messages.
     */
    public static boolean isPushServiceDisabled(Context context) {
        // Push is disabled exactly when supportsGooglePlayServices is true.
        return supportsGooglePlayServices(context);
    }

    /**
     * The MQTT topic of this device is its udid; null before the device is registered.
     */
    public static String getPushTopicId(Context context) {
        return getDeviceUdid(context);
    }
}
