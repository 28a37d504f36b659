// Stand-in for Google Analytics' Tracker (Play services are not part of this build): keeps its fields, drops every hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<>();

    Tracker() {
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    /**
     * Nothing is sent: there is no analytics service here.
     */
    public void send(Map<String, String> params) {
    }
}
