/*
 * Serves as the base for the push services: it supplies the notification helper factory and the
 * MQTT server address that subclasses connect to.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class BaseNotificationService extends JobIntentService {

    public NotificationHelper notificationHelper;
    public PushNotificationHelper pushNotificationHelper;

    @Override
    public void onHandleWork(@NonNull Intent intent) {

    }

    /**
     * Returns a new popup helper on every call; subclasses keep the one they store in
     * notificationHelper.
     */
    public NotificationHelper getNotificationHelper(Context context) {

        return new PopupNotificationHelper(context);
    }

    /**
     * The MQTT broker of the notification and chat services. The "mqttServerUri" setting wins over
     * the built-in address.
     */
    public String getServerUri() {

        // Read fresh on each call, so a changed setting applies the next time a subclass builds a
        // client.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("mqttServerUri", "tcp://push.example:443");
    }
}
