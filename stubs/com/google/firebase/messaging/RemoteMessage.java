// Stand-in for Firebase's RemoteMessage (Firebase is not part of this build): a push message's data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * The string entries of the message.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            String value = mBundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
        return data;
    }
}
