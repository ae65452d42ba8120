/*
 * Checks under Robolectric that SdkInitializer refuses an app whose manifest has no key and stores
 * a first verdict, and that CryptoUtil.md5 returns lower-case hex digits.
 */
package com.zenlavik.download;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {

    @Test
    public void withoutManifestKeyTheAppIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        // initialize must run before isAppAllowed is read, because the assertion depends on the
        // state it leaves behind.
        SdkInitializer.initialize(context);

        // The stored verdict is read back from the private "settings" preferences under the key
        // "apss", which initialize is expected to have written.
        assertFalse(SdkInitializer.isAppAllowed());
        // the first verdict is seeded as "not yet checked": md5 of the package name
        assertEquals(CryptoUtil.md5(context.getPackageName()),
                context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("apss", null));
    }

    @Test
    public void md5IsLowerCaseHexOfUtf8() {
        // Both expected values are 32 lower-case hex digits, so this checks the casing as well as
        // the hashing.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoUtil.md5(""));
    }
}
