package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.ixlalor.jam.mobile.android.rest.common.utils.SecureUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class KeysHolder
{
	public enum KeyType
	{
		preferencesKey, filesKey, bootKey, none
	};

	private static KeysHolder instance;

	// test value and protetection
	private final static String PREF_KEY_TEST = "kh_test";
	private final static String PREF_KEY_TEST_HASH = "kh_test_h";
	private final static String PREF_HAS_PROTECTION_KEY = "kh_hpk";

	// Algo conf
	private static final int LENGTH = 256;
	private static final int ITERATION = 1337;
	private static final String SALT = "vui8$#_P@=[tJ)#4";
	private static final String KEY_ALGORITHM = "AES";
	private static final String IV = "l7Fmg&a.%^6&_Mp/";
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static String sAlgorithm = CIPHER_TRANSFORMATION;
	private static final String XOR = "+@$&";
	private static Object lock = new Object();

	private static final String TAG = "KeysHolder";

	private boolean useMockValues = false;

	private static final String PREF_KEY_PREFIX = "kh_k_";

	private SecretKey protectionKey;
	private Map<KeyType, SecretKey> keysDic;

	private SharedPreferences preferences;

	private KeysHolder()
	{
		keysDic = new HashMap<>();
		sAlgorithm = CIPHER_TRANSFORMATION;
	}

	public static KeysHolder getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new KeysHolder();
			}
			return instance;
		}
	}

	public SharedPreferences getPreferences(Context context)
	{
		if (preferences == null)
		{
			preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	public void initForUnitTesting(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		useMockValues = true;
		initForCurrentUser(context);
	}

	public void initForCurrentUser(Context context) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		getPreferences(context);
		// check the preference key for a master key

		SecretKey prefKey = getStoredKey(KeyType.preferencesKey);
		if (prefKey == null)
		{
			// if no master key, generate one protected by the boot func
			generateMasterKey(KeyType.preferencesKey, false);

			// reget here after generation
			prefKey = getStoredKey(KeyType.preferencesKey);

			// crypt and store the new key
			prefKey = encryptKey(prefKey, getKey(KeyType.bootKey));
			if (prefKey == null)
			{
				throw new IllegalStateException("No Master key Again ?");
			}
			storeKey(KeyType.preferencesKey, prefKey);
			setupLockTest();

		}

	}

	public void setupProtectionWithPassword(String password) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		if (hasProtectionKey())
		{
			throw new UnsupportedOperationException("Can't setup a new protection while one already exist. Try clearing the previous one before");
		}
		keysDic.clear();
		// setup the key
		synchronized (this)
		{
			protectionKey = generateKey(password, getSalt());
		}

		// get boot protected preferences key and then protect it again with the
		// new protection key
		SecretKey prefKey = getStoredKey(KeyType.preferencesKey);

		// decrypt it with the boot key
		prefKey = decryptKey(prefKey, getKey(KeyType.bootKey));

		// encrypt it with the new protection key
		prefKey = encryptKey(prefKey, protectionKey);
		// store it now
		storeKey(KeyType.preferencesKey, prefKey);

		// ok now generate the new files key
		generateMasterKey(KeyType.filesKey, true);

		preferences.edit().putBoolean(PREF_HAS_PROTECTION_KEY, true).commit();

		setupLockTest();

	}

	public void protectionPasswordhasChanged(String newPassword) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{

		if (isLocked())
		{
			throw new IllegalStateException("Trying to modify password but protection is locked");
		}
		keysDic.clear();
		// setup the new key
		SecretKey newKey = generateKey(newPassword, getSalt());

		// get preferences key and then protect it again with the new protection
		// key
		SecretKey prefKey = getStoredKey(KeyType.preferencesKey);

		// decrypt with the current protection key
		prefKey = decryptKey(prefKey, protectionKey);

		// and reencrypt with the new protection key
		prefKey = encryptKey(prefKey, newKey);

		// and store again
		storeKey(KeyType.preferencesKey, prefKey);

		// do the same thing for the file protection key but only if we have one
		// set
		SecretKey key = getStoredKey(KeyType.filesKey);
		if (key != null)
		{
			key = decryptKey(key, protectionKey);
			key = encryptKey(key, newKey);
			storeKey(KeyType.filesKey, key);
		}

		// set the new key to the current protection key;
		protectionKey = newKey;

		setupLockTest();
	}

	public void unlockProtection(String password) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		// setup the key
		synchronized (this)
		{
			protectionKey = generateKey(password, getSalt());
		}

		if (isLocked())
		{
			lockKeys();
			throw new IllegalStateException("KeysHolder has been unlocked with the wrong password");
		}
	}

	public void disableProtection() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException
	{

		if (isLocked())
		{
			throw new IllegalStateException("Trying to disable protection but protection is locked");
		}
		// clear all cache and passphrase
		keysDic.clear();

		// get boot protected preferences key and then protect it again need to
		// set before by encrypting the keys that we will store
		SecretKey prefKey = getStoredKey(KeyType.preferencesKey);

		// decrypt with the current protection key
		prefKey = decryptKey(prefKey, protectionKey);
		// and reencrypt with the boot key
		prefKey = encryptKey(prefKey, getKey(KeyType.bootKey));
		// and store again
		storeKey(KeyType.preferencesKey, prefKey);

		// Remove the file key
		preferences.edit().remove(getKeyName(KeyType.filesKey)).putBoolean(PREF_HAS_PROTECTION_KEY, false).commit();
		lockKeys();
		setupLockTest();

	}

	private byte[] getSalt()
	{
		String salt = SALT;
		salt = salt.toLowerCase() + Build.FINGERPRINT + salt.toUpperCase();
		return salt.getBytes();
	}

	private String getKeyName(KeyType type)
	{

		String keyName = null;
		switch (type)
		{

			case preferencesKey:
				keyName = PREF_KEY_PREFIX + "p";

				break;
			case filesKey:
				keyName = PREF_KEY_PREFIX + "f";
				break;

			default:
				break;
		}

		return keyName;
	}

	private SecretKey getKey(KeyType type) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		SecretKey key = keysDic.get(type);
		if (key == null)
		{
			if (type == KeyType.bootKey)
			{
				key = getBootKey();
			}
			else
			{
				SecretKey storedKey = getStoredKey(type);
				SecretKey protectionKey = getProtectionKey();
				if (type == KeyType.preferencesKey)
				{
					// the preference key have another behavior:
					if (protectionKey == null)
					{
						// if the protection key is null this mean that
						// the protection is not activated so we just use the
						// boot key to make reversal operations
						key = decryptKey(storedKey, getKey(KeyType.bootKey));
					}
					else
					{
						// if there is a protection key we just use it for key
						// reversal operations
						key = decryptKey(storedKey, protectionKey);
					}
				}
				else
				{
					// if the protection is disabled the protection key must be
					// null but that also mean that protection is disabled and
					// no keys should be queried so spot a warning error
					// here
					if (protectionKey == null)
					{
						throw new IllegalStateException("KeysHolder is locked and protection key can't be retrieved");
					}
					key = decryptKey(storedKey, protectionKey);

				}
			}
			if (key != null)
			{
				keysDic.put(type, key);
			}
		}
		return key;
	}

	private SecretKey getProtectionKey()
	{
		synchronized (this)
		{
			return protectionKey;
		}
	}

	public void lockKeys()
	{
		synchronized (this)
		{
			protectionKey = null;
			// force excution to make the GC clean this key as soon as possible;
			System.gc();
		}
		keysDic.clear();
	}

	public boolean hasProtectionKey()
	{
		return preferences.getBoolean(PREF_HAS_PROTECTION_KEY, false);

	}

	public boolean isLocked() throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{

		boolean locked = true;

		// get test value, if none is stored the holder is considered locked
		String data = preferences.getString(PREF_KEY_TEST, null);
		if (data != null)
		{

			// get the boot generated key and if there is the protection key use
			// it to generated a pass protected key
			SecretKey genkey = getKey(KeyType.bootKey);
			if (protectionKey != null)
			{
				// if protection pasword then set up the key pass
				genkey = generateKey(Base64.encodeToString(protectionKey.getEncoded(), Base64.DEFAULT), genkey.getEncoded());
			}

			// decrypt the test token
			InputStream input = new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			try
			{
				decrypt(input, output, genkey);
			}
			catch (GeneralSecurityException e)
			{
				return locked;
			}
			catch (IOException e)
			{
				return locked;
			}

			// then verify that the test is OK by checking the hash
			byte[] b = output.toByteArray();
			String value2Hash = preferences.getString(PREF_KEY_TEST_HASH, null);
			String hash = SecureUtils.sha1(Base64.encodeToString(b, Base64.DEFAULT));
			if (TextUtils.equals(value2Hash, hash))
			{
				locked = false;
			}
		}
		return locked;
	}

	private void setupLockTest() throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{

		// First create the 8 bytes token
		Random rng = new Random();
		byte[] b = new byte[8];
		rng.nextBytes(b);

		// get the boot generated key and if there is the protection key use it
		// to generated a pass protected key
		SecretKey genkey = getKey(KeyType.bootKey);
		if (protectionKey != null)
		{
			// if protection pasword then set up the key
			genkey = generateKey(Base64.encodeToString(protectionKey.getEncoded(), Base64.DEFAULT), genkey.getEncoded());
		}

		// now encrypt that with the current key and store it
		InputStream input = new ByteArrayInputStream(b);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try
		{
			encrypt(input, output, genkey);
		}
		catch (GeneralSecurityException e)
		{
			return;
		}
		catch (IOException e)
		{
			return;
		}
		byte[] cdata = output.toByteArray();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_KEY_TEST, Base64.encodeToString(cdata, Base64.DEFAULT));
		String hash = SecureUtils.sha1(Base64.encodeToString(b, Base64.DEFAULT));
		editor.putString(PREF_KEY_TEST_HASH, hash);
		editor.commit();
	}

	private SecretKey getStoredKey(KeyType type)
	{
		String key = preferences.getString(getKeyName(type), null);
		if (key == null)
		{
			return null;
		}
		else
		{
			return new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), sAlgorithm);
		}
	}

	private void storeKey(KeyType type, SecretKey key)
	{

		String keyValue = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);
		preferences.edit().putString(getKeyName(type), keyValue).commit();
	}

	private SecretKey getBootKey() throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// build from the fingerprint, the user id and a fixed suffix
		StringBuilder builder = new StringBuilder();

		builder.append(Build.FINGERPRINT);
		if (useMockValues)
		{
			builder.append(42L);
		}
		else
		{
			builder.append(OperationServiceV2.getInstance().getActualUser().getUserId());
		}
		builder.append("android_id");

		byte[] data = builder.toString().getBytes();
		byte[] xor = XOR.getBytes();

		// apply xor
		byte[] keyData = new byte[LENGTH];

		int xorCount = xor.length;

		for (int i = 0; i < keyData.length; i++)
		{
			keyData[i] = (byte) (data[i % data.length] ^ xor[i % xorCount]);
		}

		// generate key from those data
		SecretKey key = generateKey(new String(keyData), SALT.getBytes());
		return key;
	}

	private boolean generateMasterKey(KeyType type, boolean protect) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{

		boolean generated = false;
		if (protectionKey == null && protect)
		{
			return generated;
		}
		// first generate the file key
		Random rng = new SecureRandom();
		byte[] b = new byte[32]; // AES-256
		rng.nextBytes(b);

		// generate a password
		String password = Base64.encodeToString(b, Base64.DEFAULT);

		// generate a small salt
		byte[] salt = new byte[16];
		rng.nextBytes(salt);

		// derive a key from the password and the salt
		SecretKey key = generateKey(password, salt);

		// encrypt the key if required

		if (protect)
		{
			key = encryptKey(key, protectionKey);
			// if the key hasn't been encrypted stop here to prevent unsecure
			// storage
			if (key == null)
				return generated;
		}
		// store it
		storeKey(type, key);
		generated = true;
		return generated;
	}

	private final static SecretKey generateKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT.getBytes(), ITERATION, LENGTH);
		SecretKey tmp = factory.generateSecret(spec);
		SecretKey secret = new SecretKeySpec(tmp.getEncoded(), sAlgorithm);
		return secret;
	}

	private SecretKey encryptKey(SecretKey key, SecretKey cipherKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		return keyCryptOperation(Cipher.ENCRYPT_MODE, key, cipherKey);
	}

	private SecretKey decryptKey(SecretKey key, SecretKey cipherKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException
	{
		return keyCryptOperation(Cipher.DECRYPT_MODE, key, cipherKey);
	}

	private SecretKey keyCryptOperation(int operation, SecretKey key, SecretKey cipherKey) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{

		if (key == null)
		{
			return null;
		}
		byte[] data = key.getEncoded();
		Cipher cipher = Cipher.getInstance(sAlgorithm);
		cipher.init(operation, cipherKey, new IvParameterSpec(IV.getBytes()));
		byte[] encryptedData = cipher.doFinal(data);
		SecretKeySpec skeySpec = new SecretKeySpec(encryptedData, sAlgorithm);
		return skeySpec;
	}

	public void decrypt(InputStream input, OutputStream output, KeyType key) throws GeneralSecurityException, IOException
	{

		streamCryptOperation(Cipher.DECRYPT_MODE, input, output, getKey(key));
	}

	private void decrypt(InputStream input, OutputStream output, SecretKey key) throws GeneralSecurityException, IOException
	{

		streamCryptOperation(Cipher.DECRYPT_MODE, input, output, key);
	}

	public void encrypt(InputStream input, OutputStream output, KeyType key) throws GeneralSecurityException, IOException
	{
		streamCryptOperation(Cipher.ENCRYPT_MODE, input, output, getKey(key));
	}

	public OutputStream getEncryptingOutputStream(OutputStream output, KeyType key) throws GeneralSecurityException, IOException
	{
		Cipher cipher = Cipher.getInstance(sAlgorithm);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(IV.getBytes()));
		CipherOutputStream cipherOutput = new CipherOutputStream(output, cipher);
		return cipherOutput;

	}

	private void encrypt(InputStream input, OutputStream output, SecretKey key) throws GeneralSecurityException, IOException
	{

		streamCryptOperation(Cipher.ENCRYPT_MODE, input, output, key);

	}

	private void streamCryptOperation(int operation, InputStream input, OutputStream output, SecretKey key) throws GeneralSecurityException,
			IOException
	{
		Cipher cipher = Cipher.getInstance(sAlgorithm);
		cipher.init(operation, key, new IvParameterSpec(IV.getBytes()));
		CipherInputStream cipherInput = new CipherInputStream(input, cipher);
		byte[] buffer = new byte[1024];
		int bytes;
		do
		{
			bytes = cipherInput.read(buffer);
			if (bytes > -1)
			{
				output.write(buffer, 0, bytes);
				output.flush();
			}
		}
		while (bytes > -1);
		output.flush();
		output.close();
		input.close();
		cipherInput.close();

	}

	public String encryptString(String input, KeyType type) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException
	{
		SecretKey key = getKey(type);
		byte[] data = input.getBytes();
		Cipher cipher = Cipher.getInstance(sAlgorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV.getBytes()));
		return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT);
	}

	public String decryptString(String input, KeyType type) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException
	{
		SecretKey key = getKey(type);
		byte[] data = Base64.decode(input, Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance(sAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes()));
		byte[] decryptedData = cipher.doFinal(data);
		return new String(decryptedData);
	}
}
