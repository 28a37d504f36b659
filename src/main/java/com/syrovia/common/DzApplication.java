package com.syrovia.common;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Access to the running application for code that is given no Context.
 */
public final class DzApplication {

    /**
     * The current Application, taken from ActivityThread; null when there is none.
     */
    public static Context getContext() {
        try {
            // ActivityThread is reached by reflection. Any failure on the way gives null, not an
            // exception.
            Method m = ReflectionUtils.findMethod(Class.forName("android.app.ActivityThread"),
                    "currentApplication");
            Object app = m == null ? null : ReflectionUtils.invoke(m, null);
            return app instanceof Context ? (Context) app : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the device has Bluetooth Low Energy.
     */
    public static boolean isBleSupported() {
        Context context = getContext();
        // Without a Context the answer is false, not an error.
        return context != null && context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
