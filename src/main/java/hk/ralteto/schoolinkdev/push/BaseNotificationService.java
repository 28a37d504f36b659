package hk.ralteto.schoolinkdev.push;

import android.content.Context;
import android.content.Intent;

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

    public NotificationHelper getNotificationHelper(Context context) {

        return new PopupNotificationHelper(context);
    }
}
