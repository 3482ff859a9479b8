/*
 * Provides SHA-1 hex hashing and AES/CBC encryption of short strings with a per-installation key.
 * init must run before encrypt or decrypt: it reads the Base64 key from its own private
 * preferences file, generating and storing a 128-bit key the first time, and sets the shared
 * static key. encrypt puts a fresh random IV in front of the cipher text and Base64-encodes the
 * whole. decrypt reads the IV back from the first 16 bytes, so the two methods accept only each
 * other's output.
 */
package com.ixlalor.jam.mobile.android.rest.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, and the reversible encryption of the stored account password. The key is made once per
 * installation and kept in the app's private preferences, apart from the ones cleared at logout,
 * so it does not depend on the KeysHolder.
 */
public final class SecureUtils {

    private static final String PREFS_NAME = "SECURE_UTILS_PREF";
    private static final String PREF_KEY = "key";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Null until init runs; encrypt and decrypt hand it to Cipher.init as is, so calling them
     * first makes Cipher.init throw.
     */
    private static SecretKey key;

    private SecureUtils() {
    }

    public static synchronized void init(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(PREF_KEY, null);
        // Only on the first run; later calls reuse the stored key, so strings encrypted earlier
        // still decrypt after a restart.
        if (stored == null) {
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the key is on disk before any value encrypted with
            // it can be stored.
            prefs.edit().putString(PREF_KEY, stored).commit();
        }
        // The stored Base64 is decoded on every init, so the in-memory key always matches the
        // preference.
        key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    /**
     * @return the SHA-1 of the UTF-8 text, in lower-case hexadecimal
     */
    public static String sha1(final String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF8));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest) {
                // Masking with 0xff gives 0 to 255, so a byte of -1 prints as ff and each byte
                // yields exactly two digits; the 20 digest bytes give 40 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return Base64 of a random IV followed by the cipher text
     */
    public static String encrypt(final String text) throws Exception {
        final byte[] iv = new byte[IV_LENGTH];
        // A new random IV on each call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        final byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
        // The layout is the 16-byte IV, then the cipher text; with PKCS5 padding a 5-byte text
        // encrypts to 16 bytes, giving 32 bytes before Base64.
        final byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public static String decrypt(final String encrypted) throws Exception {
        final byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        final Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV is read from the first IV_LENGTH bytes; data shorter than 16 bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        // Only the bytes after the IV are deciphered; a wrong key or altered data usually makes
        // doFinal throw, and the exception reaches the caller.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
    }
}
