/*
 * Creates activity and service PendingIntents, adding FLAG_IMMUTABLE on Android 12 (S) and later,
 * where the platform requires each PendingIntent to state its mutability.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentHelper {

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode,
                                                 Intent intent,
                                                 int flags) {
        // The bitwise OR keeps any caller flags, so FLAG_UPDATE_CURRENT, for example, stays set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    public static PendingIntent getServicePendingIntent(Context context, int requestCode,
                                                 Intent intent,
                                                 int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}
