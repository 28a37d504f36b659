/*
 * Base for barcode writers that keeps their option map and offers static helpers: resource string
 * and boolean lookups with fallbacks, receiver registration done by reflection so a missing method
 * yields null rather than an exception, color-to-gray conversion, and rendering a BitMatrix to a
 * black-and-white Bitmap. Subclasses supply sanitize to normalize contents before encoding.
 */
package com.syrovia.barcode.writer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.common.BitMatrix;
import com.syrovia.common.BooleanHolder;
import com.syrovia.common.ReflectionUtils;
import com.syrovia.view.ResourceUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 条码编码辅助类
 *
 */
public abstract class BarcodeWriter {
    /**
     * Never null after construction: a null map is replaced by an empty HashMap, so subclasses
     * call get without a null check.
     */
    public final Map<String, Object> hints;

    public static String resourceOrDefault(int resourceId, String defaultRes) {
        String result = ResourceUtils.getString(resourceId);
        return result == null ? defaultRes : result;
    }

    public static boolean getBooleanOrDefault(int resourceId, boolean defaultRes) {
        String result = ResourceUtils.getString(resourceId);
        return BooleanHolder.parse(result, defaultRes);
    }

    public static Intent registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        Method m;
        if (context == null || receiver == null || (m = ReflectionUtils.findMethod(context.getClass(), "registerReceiver", BroadcastReceiver.class, IntentFilter.class)) == null) {
            return null;
        }
        Object intent = ReflectionUtils.invoke(m, context, receiver, filter);
        // A result that is not an Intent, null included, is returned as null.
        return intent instanceof Intent ? (Intent) intent : null;
    }

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        Method m;
        if (context != null && (m = ReflectionUtils.findMethod(context.getClass(), "unregisterReceiver", BroadcastReceiver.class)) != null) {
            ReflectionUtils.invoke(m, context, receiver);
        }
    }

    public abstract String sanitize(String str);

    public BarcodeWriter(Map<String, Object> hints) {
        this.hints = hints == null ? new HashMap<>() : hints;
    }

    // Weighted luminance in 16-bit fixed point; fully transparent counts as white
    public static int toGray(int color) {
        if (Color.alpha(color) == 0) {
            return 255;
        }
        // The weights add up to 65536, so white gives 255 and pure red gives 255 × 19661 >> 16 =
        // 76.
        return (((Color.red(color) * 19661) + (Color.green(color) * 38666) + (Color.blue(color) * 7209)) >> 16) & 255;
    }

    public static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and clear ones opaque white; pixels are stored
                // row by row with a stride of width, matching the setPixels call.
                pixels[offset + x] = matrix.get(x, y) ? -16777216 : -1;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
