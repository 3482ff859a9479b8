/*
 * Stores preference values as strings in a private Android SharedPreferences file, encrypting them
 * through the KeysHolder singleton unless the caller asks for no protection. A read calls
 * getString, decrypts with the key chosen by keyTypeForProtectionType, then parses the text to the
 * requested type. A write goes through the inner Editor, which turns each value into a string,
 * encrypts it with the Editor's fixed ProtectionType and passes it to the system editor. The
 * stored string keeps no record of which ProtectionType wrote it, so a read must pass the same
 * type that was used to write that key. Keys are stored as given, without encryption.
 */
package com.ixlalor.jam.mobile.android.rest.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * SharedPreference wrapper that hide the encryption part transparently. it use a
 * {@link KeysHolder} instance to encrypt and decrypt the data.
 */
public class SecuredSharedPreferencesV2 {

    public static final String TAG = "SecuredSharedPreferencesV2";

    /**
     * Chooses how a value is stored: notSecured keeps plain text, securedWithLock uses the
     * preferences key and securedWithoutLock uses the boot key, as mapped in
     * keyTypeForProtectionType.
     */
    public enum ProtectionType {
        notSecured, securedWithLock, securedWithoutLock
    }

    /**
     * Backing store, opened once per instance; all reads, the contains check, listener
     * registration and every Editor act on it.
     */
    private final SharedPreferences systemPreferences;

    /**
     * Create a secured shared preferences.
     * 
     * @param context
     *            The context.
     * @param prefsName
     *            The name of the preferences.
     * @return The secured preference.
     */
    public static SecuredSharedPreferencesV2 getSecuredSharedPreferences(Context context, String prefsName) {
        // Creates a new wrapper on each call; Android returns the same SharedPreferences object
        // for the same name within a process, so such wrappers see the same data.
        return new SecuredSharedPreferencesV2(context, prefsName);
    }

    public SecuredSharedPreferencesV2(Context context, String prefsName) {
        // MODE_PRIVATE limits the file to this app's user id.
        systemPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Checks only that the key exists and does no decryption, so a value that would fail to
     * decrypt still counts as present.
     */
    public boolean contains(String key) {
        return systemPreferences.contains(key);
    }

    /**
     * Each returned Editor applies one ProtectionType to all its put calls; changes take effect
     * only after commit or apply on that Editor.
     */
    public SharedPreferences.Editor edit(ProtectionType protection) {
        return new Editor(protection);
    }

    /**
     * A missing key gives null, which decrypt passes through, so defValue is returned; a
     * GeneralSecurityException during decryption also leaves sDecrypt null and gives defValue.
     * Boolean.parseBoolean returns false for any text other than "true", ignoring case.
     */
    public boolean getBoolean(String key, boolean defValue, ProtectionType protectionType) {
        String s = systemPreferences.getString(key, null);
        String sDecrypt = null;
        try {
            sDecrypt = decrypt(s, protectionType);
        } catch (GeneralSecurityException e) {
        }
        return sDecrypt != null ? Boolean.parseBoolean(sDecrypt) : defValue;
    }

    public float getFloat(String key, float defValue, ProtectionType protectionType) {
        String s = systemPreferences.getString(key, null);
        String sDecrypt = null;
        try {
            sDecrypt = decrypt(s, protectionType);
        } catch (GeneralSecurityException e) {
        }
        // Float.parseFloat throws NumberFormatException, which is not caught here, if the stored
        // text is not a number.
        return sDecrypt != null ? Float.parseFloat(sDecrypt) : defValue;
    }

    public int getInt(String key, int defValue, ProtectionType protectionType) {
        String s = systemPreferences.getString(key, null);
        String sDecrypt = null;
        try {
            sDecrypt = decrypt(s, protectionType);
        } catch (GeneralSecurityException e) {
        }
        // Same fallback rules as getBoolean; a stored string that is not a decimal int, such as
        // "3.5", makes Integer.parseInt throw NumberFormatException to the caller.
        return sDecrypt != null ? Integer.parseInt(sDecrypt) : defValue;
    }

    public long getLong(String key, long defValue, ProtectionType protectionType) {
        String s = systemPreferences.getString(key, null);
        String sDecrypt = null;
        try {
            sDecrypt = decrypt(s, protectionType);
        } catch (GeneralSecurityException e) {
        }
        // Long.parseLong throws NumberFormatException to the caller on non-numeric text, as in
        // getInt.
        return sDecrypt != null ? Long.parseLong(sDecrypt) : defValue;
    }

    public String getString(String key, String defValue, ProtectionType protectionType) {
        String s = systemPreferences.getString(key, null);
        String sDecrypt = null;
        try {
            sDecrypt = decrypt(s, protectionType);
        } catch (GeneralSecurityException e) {
        }
        // Nothing is parsed, so any decrypted text is returned as is; only a missing key or a
        // failed decryption gives defValue.
        return sDecrypt != null ? sDecrypt : defValue;
    }

    public void registerOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        systemPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        systemPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Maps the three protection types to KeysHolder key types; a null argument makes the switch
     * throw NullPointerException. notSecured maps to KeyType.none, though encrypt and decrypt
     * never request a key for it.
     */
    public static KeysHolder.KeyType keyTypeForProtectionType(ProtectionType protectionType) {
        KeysHolder.KeyType keyType;
        switch (protectionType) {
        case securedWithLock:
            keyType = KeysHolder.KeyType.preferencesKey;
            break;

        case securedWithoutLock:
            keyType = KeysHolder.KeyType.bootKey;
            break;
        case notSecured:
        default:
            keyType = KeysHolder.KeyType.none;
            break;
        }
        return keyType;
    }

    // Unsecured values are stored as plain text
    private String encrypt(String sToEncrypt, ProtectionType protectionType) throws InvalidKeyException,
            IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, BadPaddingException {
        // A null value skips KeysHolder and comes back as null; Android treats putString with a
        // null value as a removal of that key.
        String s = sToEncrypt;
        if (protectionType != ProtectionType.notSecured && sToEncrypt != null) {
            final KeysHolder.KeyType keyType = keyTypeForProtectionType(protectionType);
            s = KeysHolder.getInstance().encryptString(sToEncrypt, keyType);
        }
        return s;
    }

    private String decrypt(String sToDecrypt, ProtectionType protectionType) throws InvalidKeyException,
            IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, BadPaddingException {
        // Mirrors encrypt: a null value (missing key) and a notSecured value pass through
        // unchanged, so the getters' null check decides when to use the default.
        String s = sToDecrypt;
        if (protectionType != ProtectionType.notSecured && sToDecrypt != null) {
            final KeysHolder.KeyType keyType = keyTypeForProtectionType(protectionType);
            s = KeysHolder.getInstance().decryptString(sToDecrypt, keyType);
        }
        return s;
    }

    /**
     * Implements SharedPreferences.Editor over one system editor; every put turns its value into a
     * string, encrypts it and stores it with putString, so numeric and boolean values all end up
     * as strings in the file.
     */
    public class Editor implements SharedPreferences.Editor {

        protected final ProtectionType protectionType;
        protected final SharedPreferences.Editor systemEditor;

        public Editor(ProtectionType protectionType) {
            this.protectionType = protectionType;
            // Each Editor takes its own system editor, so edits made through two Editor objects
            // are batched and committed separately.
            systemEditor = systemPreferences.edit();
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            String s = null;
            try {
                // On a GeneralSecurityException the key is left untouched in this batch and the
                // chain continues; the caller gets no signal that the value was skipped.
                s = encrypt(value, protectionType);
            } catch (GeneralSecurityException e) {
                return this;
            }
            systemEditor.putString(key, s);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // String sets are not supported; any call throws UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            String s = null;
            try {
                // Example: 42 is stored as the encrypted form of "42" and read back by getInt
                // through Integer.parseInt.
                s = encrypt(Integer.toString(value), protectionType);
            } catch (GeneralSecurityException e) {
                return this;
            }
            systemEditor.putString(key, s);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            String s = null;
            try {
                s = encrypt(Long.toString(value), protectionType);
            } catch (GeneralSecurityException e) {
                return this;
            }
            systemEditor.putString(key, s);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            String s = null;
            try {
                // Float.toString gives text such as "1.5" or "NaN", and Float.parseFloat in
                // getFloat accepts both.
                s = encrypt(Float.toString(value), protectionType);
            } catch (GeneralSecurityException e) {
                return this;
            }
            systemEditor.putString(key, s);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            String s = null;
            try {
                // Stored as "true" or "false", which Boolean.parseBoolean in getBoolean reads
                // back.
                s = encrypt(Boolean.toString(value), protectionType);
            } catch (GeneralSecurityException e) {
                return this;
            }
            systemEditor.putString(key, s);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            // Removal needs no encryption because keys are stored as given.
            systemEditor.remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // On commit this clears every key in the underlying file, not only the keys written
            // with this Editor's protection type.
            systemEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return systemEditor.commit();
        }

        @Override
        public void apply() {
            // apply() first appeared in API level 9 (Gingerbread); older devices fall back to a
            // synchronous commit, and its boolean result is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                systemEditor.apply();
            } else {
                systemEditor.commit();
            }
        }

    }
}
