/*
 * Stores and reads single string values in named SharedPreferences files in encrypted form, using
 * the key from CryptoUtils.getKey for both directions, so a value reads back only while that key
 * stays the same. Both methods hold the class lock and swallow every Throwable, so a null read is
 * the only sign of failure.
 */
package com.alipay.security.mobile.module.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.common.util.CommonUtils;
import com.alipay.security.mobile.module.crypto.util.CryptoUtils;

import java.util.HashMap;
import java.util.Map;

public class EncryptedPrefs {
    public static synchronized void writeEncrypted(Context context, String prefsName,
            String prefKey, String prefValue) {
        // The static synchronized method already holds this same class monitor, and the lock is
        // reentrant, so the block adds no further ordering.
        synchronized (EncryptedPrefs.class) {
            // A blank name or key, or a null context, makes the write a no-op with no error.
            if (CommonUtils.isBlank(prefsName) || CommonUtils.isBlank(prefKey)) {
            } else if (context == null) {
            } else {
                try {
                    String encryptKey = CryptoUtils.getKey();
                    String encryptValue = CryptoUtils.encrypt(encryptKey, prefValue);
                    Map<String, String> encryptMap = new HashMap<>();
                    encryptMap.put(prefKey, encryptValue);
                    CommonUtils.writeSharedPreferences(context, prefsName, encryptMap);
                } catch (Throwable e) {
                }
            }
        }
    }

    public static synchronized String readEncrypted(Context context, String prefsName,
            String prefKey) {
        synchronized (EncryptedPrefs.class) {
            if (CommonUtils.isBlank(prefsName) || CommonUtils.isBlank(prefKey)) {
                return null;
            }
            if (context == null) {
                return null;
            }
            try {
                SharedPreferences sp = context.getSharedPreferences(prefsName,
                        Context.MODE_PRIVATE);
                // A missing key yields the empty default, which is treated like a blank stored
                // value and returns null without decrypting.
                String encryptValue = sp.getString(prefKey, "");
                if (CommonUtils.isBlank(encryptValue)) {
                    return null;
                }
                String encryptKey = CryptoUtils.getKey();
                return CryptoUtils.decrypt(encryptKey, encryptValue);
            } catch (Throwable e) {
            }
            return null;
        }
    }
}
