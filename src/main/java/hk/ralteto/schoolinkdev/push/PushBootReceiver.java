/*
 * Starts the MQTT notification service when a broadcast arrives, unless SystemHelper reports push
 * as disabled for this context.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.ralteto.schoolinkdev.helpers.SystemHelper;

public class PushBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!SystemHelper.isPushServiceDisabled(context)) {
            Intent i = new Intent(context, NotificationService.class);
            context.startService(i);
        }
    }
}
