// Stand-in for Google Analytics' HitBuilders (Play services are not part of this build): builds the field map of an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        /**
         * There is no &t=event hit type, which the library's builder sets.
         */
        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder set(String paramName, String paramValue) {
            mParams.put(paramName, paramValue);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
