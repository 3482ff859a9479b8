/*
 * Checks the key holder's PIN lock and the encrypted preferences that rely on it, against an
 * application whose configuration is loaded afresh. setUp readies the singleton key holder for
 * tests; tearDown clears the singletons so the next test starts as in a new process. One test
 * follows the locked state around a right and a wrong PIN. The other checks that values come back
 * through both protection types, that they are not stored as written, and that they stay readable
 * after a lock and unlock with the PIN.
 */
package com.ixlalor.jam.mobile.android.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.SecuredSharedPreferencesV2;
import com.ixlalor.jam.mobile.android.rest.common.SecuredSharedPreferencesV2.ProtectionType;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The key holder's PIN protection, and the preferences it encrypts.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysHolderTest {

    private Context context;
    private KeysHolder keys;

    @Before
    public void setUp() throws Exception {
        context = AppTestSupport.startConfiguration();
        keys = KeysHolder.getInstance();
        keys.initForUnitTesting(context);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void pinProtectionLocksAndUnlocksOnlyWithThePin() throws Exception {
        assertFalse(keys.isLocked());
        // Setting up a PIN leaves the keys unlocked, as the next assertion checks; only lockKeys
        // locks them.
        keys.setupProtectionWithPassword("1234");
        assertTrue(keys.hasProtectionKey());
        assertFalse(keys.isLocked());

        keys.lockKeys();
        assertTrue(keys.isLocked());
        // A wrong PIN must throw IllegalStateException and leave the keys locked.
        try {
            keys.unlockProtection("9999");
            fail("a wrong PIN unlocks");
        } catch (IllegalStateException expected) {
        }
        assertTrue(keys.isLocked());

        keys.unlockProtection("1234");
        assertFalse(keys.isLocked());
    }

    @Test
    public void securedPreferencesAreStoredEncryptedAndReadBack() throws Exception {
        SecuredSharedPreferencesV2 prefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(context, "TEST_PREFS");
        prefs.edit(ProtectionType.securedWithLock).putString("secret", "blue").putInt("count", 3).commit();
        prefs.edit(ProtectionType.securedWithoutLock).putBoolean("flag", true).commit();

        assertEquals("blue", prefs.getString("secret", null, ProtectionType.securedWithLock));
        assertEquals(3, prefs.getInt("count", 0, ProtectionType.securedWithLock));
        assertTrue(prefs.getBoolean("flag", false, ProtectionType.securedWithoutLock));
        // Reading the same file through the plain preferences gives the stored form, which must
        // not equal the value written.
        String raw = context.getSharedPreferences("TEST_PREFS", Context.MODE_PRIVATE).getString("secret", null);
        assertNotEquals("blue", raw);

        // Once a PIN protects the keys, the values stay readable while they are unlocked.
        keys.setupProtectionWithPassword("1234");
        keys.lockKeys();
        keys.unlockProtection("1234");
        assertEquals("blue", prefs.getString("secret", null, ProtectionType.securedWithLock));
    }
}
