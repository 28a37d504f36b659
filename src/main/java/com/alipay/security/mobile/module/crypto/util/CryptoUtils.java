package com.alipay.security.mobile.module.crypto.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption of short strings. The cipher text is Base64 of a random 16-byte IV followed
 * by the encrypted UTF-8 bytes; the AES key is the SHA-256 of the key text.
 */
public final class CryptoUtils {

    /**
     * PKCS5 padding always adds 1 to 16 bytes: 5 plain bytes encrypt to 16, and 16 plain bytes
     * encrypt to 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The key the module's stored values are encrypted with. It is fixed so that values written
     * in one run can be read in the next; it keeps them unreadable at a glance, not secret.
     */
    public static String getKey() {
        // Changing this text leaves every value stored under it unreadable: decrypt then throws or
        // returns garbage.
        return "com.alipay.security.mobile.module";
    }

    public static String encrypt(String key, String plain) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call makes the same text encrypt differently every time; decrypt
        // reads it back from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, toKeySpec(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        // Example: 5 plain bytes give 16 + 16 = 32 bytes, which is 44 Base64 characters with no
        // line breaks.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws when the text is not valid cipher text for this key.
     */
    public static String decrypt(String key, String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Fewer than 16 decoded bytes throw here.
        cipher.init(Cipher.DECRYPT_MODE, toKeySpec(key), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec toKeySpec(String key) throws Exception {
        // SHA-256 gives 32 bytes, so any key text yields an AES-256 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
