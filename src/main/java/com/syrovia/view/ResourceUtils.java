package com.syrovia.view;

import android.content.Context;

import com.syrovia.common.DzApplication;

/**
 * Reads the application's resources without being given a Context.
 */
public final class ResourceUtils {

    /**
     * The string resource with this id, or null when there is no application or no such string.
     */
    public static String getString(int resId) {
        Context context = DzApplication.getContext();
        if (context == null) {
            return null;
        }
        // An unknown id makes getString throw; the caller gets null instead and must check for it.
        try {
            return context.getString(resId);
        } catch (Exception e) {
            return null;
        }
    }
}
