/*
 * Writes through EncryptedPrefs, reads the raw stored string to check that the plain text is
 * absent, then reads the value back through the helper.
 */
package com.alipay.security.mobile.module.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A value written encrypted is stored as cipher text and reads back as written; a key never
 * written reads as null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedPrefsTest {

    @Test
    public void readsBackWhatWasWritten() {
        Context context = RuntimeEnvironment.getApplication();
        EncryptedPrefs.writeEncrypted(context, "secure", "token", "s3cret-value");

        // Reading the same "secure" preferences file directly returns the stored form, with no
        // decryption.
        String stored = context.getSharedPreferences("secure", Context.MODE_PRIVATE)
                .getString("token", null);
        // Checks only that part of the plain text does not appear; if nothing had been stored,
        // stored is null and this line fails with an exception.
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret-value", EncryptedPrefs.readEncrypted(context, "secure", "token"));
        // A key that was never written gives null, not an empty string.
        assertNull(EncryptedPrefs.readEncrypted(context, "secure", "other"));
    }
}
