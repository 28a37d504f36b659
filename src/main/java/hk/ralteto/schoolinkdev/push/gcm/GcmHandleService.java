/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming data payload is flattened into a
 * Bundle of strings and queued as work for PushHandleService. Each refreshed registration token is
 * saved to shared preferences under "gcm-token" for other code to read.
 */
package hk.ralteto.schoolinkdev.push.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.push.PushHandleService;

import java.util.Map;

public class GcmHandleService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Copy the data payload into a bundle and hand it over to PushHandleService.
        Bundle bundle = new Bundle();
        // Only the data map is copied, so any notification part of the RemoteMessage is dropped.
        // Every value stays a String, and consumers such as PushDataHelper must parse the numbers
        // themselves.
        Map<String, String> attributes = remoteMessage.getData();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        Intent intent = new Intent(this, PushHandleService.class);
        intent.putExtras(bundle);

        JobIntentService.enqueueWork(this, PushHandleService.class, bundle.describeContents(), intent);
    }

    /**
     * Stores the refreshed push token in the shared preferences.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d("SchooLinkLog", "Refreshed token");
        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gcm-token", token).apply();
    }
}
