/*
 * Keeps a user's on-disk files consistent with a storage-encryption policy, marking encrypted
 * files by adding ENCRYPTED_PREFIX to their names. A singleton needs init to supply a Context
 * before any policy lookup. When the policy is switched, every file in the current user's app data
 * tree is converted through KeysHolder, and the policy and a stored state flag are updated
 * afterwards. Stream factories and per-item path getters pick names and encryption from the
 * current policy. Cleanup methods delete clear copies, thumbnails, outbox entries and files older
 * than the data-retention policy allows.
 */
package com.ixlalor.jam.mobile.android.rest.common.utils;

import android.content.Context;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.SecuredSharedPreferencesV2;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.List;

public class JamStorageManager {
	/**
	 * Log tag shared by every Log call in this class, including the static closeQuietly.
	 */
	public final static String TAG = "JamStorageManager";

	/**
	 * Stored as false before a conversion starts and set back to true only after it fully
	 * succeeds.
	 */
	public static final String PREF_ENCRYPTION_STATE_OK = "ds_eso";
	/**
	 * A file counts as encrypted purely when its name starts with this prefix; no check is made on
	 * its content.
	 */
	public static final String ENCRYPTED_PREFIX = "__x__";

	// needed for the single acces to the instance
	private static Object lock = new Object();
	private static JamStorageManager instance = null;

	/**
	 * Returns the singleton instance of the JamStorageManager
	 */
	public static JamStorageManager getInstance() {
		// Locking on a dedicated object keeps two threads from each creating an instance on first
		// use.
		synchronized (lock) {
			if (instance == null) {
				instance = new JamStorageManager();
			}
			return instance;
		}
	}

	/**
	 * @return the same file if already encrypted or the corresping encrypted
	 *         file otherwise
	 */
	public static File getEncryptedFile(File file) {
		// Example: report.pdf in some folder maps to ENCRYPTED_PREFIX + "report.pdf" in the same
		// folder, while a name already carrying the prefix is returned unchanged, so calling this
		// twice adds the prefix only once.
		File result = file;
		if (!file.getName().startsWith(ENCRYPTED_PREFIX)) {
			result = new File(file.getParentFile(), ENCRYPTED_PREFIX + file.getName());
		}
		return result;
	}

	/**
	 * @return the same file if already "clear" or the corresping unencrypted
	 *         file otherwise
	 */
	public static File getDecryptedFile(File file) {
		File result = file;
		if (file.getName().startsWith(ENCRYPTED_PREFIX)) {
			// This is the inverse of getEncryptedFile: stripping exactly the prefix length
			// restores the clear name in the same parent folder.
			result = new File(file.getParentFile(), file.getName().substring(ENCRYPTED_PREFIX.length()));
		}
		return result;
	}

	/**
	 * Stays null until init runs, and the policy lookups use it.
	 */
	private Context context;

	/**
	 * Reset before each conversion scan and set by any file that fails, so a single failure stops
	 * the policy switch.
	 */
	private boolean conversionFailed;

	/**
	 * Sets up the values
	 */
	public void init(Context context) {
		this.context = context;
	}

	/**
	 * checks the storage encryption state
	 */
	public boolean isEncryptionEnabled() {
		return SecurityPolicyManager.getInstance(context).isPolicyEnable("POLICY_STORAGE_ENCRYPTION");
	}

	/**
	 * toggles the storage encryption state
	 */
	public void enableStorageEncryption(boolean enable) {
		// Nothing happens when the requested state already matches the policy, so repeated calls
		// are cheap.
		if (enable != isEncryptionEnabled()) {
			Log.i(TAG, "setting storage encryption enabled to " + enable);
			// first set the flag OFF
			SecuredSharedPreferencesV2 securedPrefs = SecuredSharedPreferencesV2.getSecuredSharedPreferences(context,
					"IXLALOR_JAM_PREF");
			// The flag is cleared first so that a conversion cut short leaves it false rather than
			// claiming a finished state.
			securedPrefs.edit(SecuredSharedPreferencesV2.ProtectionType.securedWithLock)
					.putBoolean(PREF_ENCRYPTION_STATE_OK, false).commit();

			// Only the current user's app data tree is scanned here.
			String appDataPath = JamUtils.getAppDataPathForUser(OperationServiceV2.getInstance()
					.getActualUser());
			conversionFailed = false;
			setupEncryptionOnFolder(new File(appDataPath), enable);
			if (conversionFailed) {
				Log.e(TAG, "storage encryption switch stopped, some files were not converted");
				// On failure the policy is left unchanged and the flag stays false, while files
				// already converted keep their new names.
				return;
			}

			// The policy is switched only after every file converted, so the path getters begin
			// using the new names only when the files exist under them.
			SecurityPolicyManager.getInstance(context).setPolicyEnabled("POLICY_STORAGE_ENCRYPTION", enable);
			securedPrefs.edit(SecuredSharedPreferencesV2.ProtectionType.securedWithLock)
					.putBoolean(PREF_ENCRYPTION_STATE_OK, true).commit();
		}

	}

	/**
	 * Folder scan for files to crypt/uncrypt
	 */
	private void setupEncryptionOnFolder(File folder, boolean enable) {
		// listFiles gives null when the folder cannot be listed.
		final File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subfolders are handled depth-first with the same target state.
			if (file.isDirectory()) {
				setupEncryptionOnFolder(file, enable);
			} else {
				boolean isEncrypted = file.getName().startsWith(ENCRYPTED_PREFIX);
				// Files already in the target state are skipped, so running again after a partial
				// failure touches only the ones left over.
				if (isEncrypted != enable) {
					if (enable) {
						String encryptedName = ENCRYPTED_PREFIX + file.getName();
						Log.i(TAG, file.getName() + " encrypted to " + encryptedName);
						// The clear original is deleted only once its encrypted copy is fully
						// written; on failure it stays so no data is lost.
						if (encryptFile(file, new File(folder, encryptedName))) {
							file.delete();
						} else {
							conversionFailed = true;
						}
					} else {
						String decrypteName = file.getName().substring(ENCRYPTED_PREFIX.length());
						Log.i(TAG, file.getName() + " decrypted to " + decrypteName);
						if (!decryptFile(file, new File(folder, decrypteName))) {
							conversionFailed = true;
						}
					}
				}
			}
		}

	}

	private boolean encryptFile(File clearFile, File encryptedFile) {
		boolean result = false;
		// Any stale target is removed before writing so a new stream does not mix with old
		// content.
		if (encryptedFile.exists()) {
			encryptedFile.delete();
		}

		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(clearFile);
			os = new FileOutputStream(encryptedFile);
			KeysHolder.getInstance().encrypt(is, os, KeysHolder.KeyType.filesKey);
			// Only reached when encrypt returns without throwing; every caught error leaves the
			// result false.
			result = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "encryptFile error", e);
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "encryptFile error", e);
		} catch (IOException e) {
			Log.e(TAG, "encryptFile error", e);
		} finally {
			// Both streams close in finally even when opening the output failed, which is why
			// closeQuietly accepts null.
			closeQuietly(is);
			closeQuietly(os);
		}

		return result;
	}

	private static void closeQuietly(Closeable c) {
		// Null is skipped for streams that were never opened, and a close error is logged instead
		// of thrown, so the second close in the finally block still runs.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.e(TAG, "close error", e);
			}
		}
	}

	private boolean decryptFile(File encryptedFile, File clearFile) {
		boolean result = false;
		// Mirrors encryptFile: the clear target is replaced, and the result is true only if
		// decrypt completes without an exception.
		if (clearFile.exists()) {
			clearFile.delete();
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(encryptedFile);
			os = new FileOutputStream(clearFile);
			KeysHolder.getInstance().decrypt(is, os, KeysHolder.KeyType.filesKey);
			result = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "encryptFile error", e);
		} catch (GeneralSecurityException e) {
			Log.e(TAG, "encryptFile error", e);
		} catch (IOException e) {
			Log.e(TAG, "encryptFile error", e);
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}

		return result;
	}

	// ***********************************************************

	/**
	 * returns a properly set FileOuputStream, with filename maneuvers taken
	 * care, and encrypting if the storage encryption is ON
	 * 
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public OutputStream getFileOutputStream(File destination) throws GeneralSecurityException, IOException {
		OutputStream result = null;

		// The name is chosen from the policy at call time, so the same destination is written as
		// the prefixed or the plain file. Closing the returned stream is left to the caller.
		if (isEncryptionEnabled()) {
			result = KeysHolder.getInstance().getEncryptingOutputStream(
					new FileOutputStream(getEncryptedFile(destination)), KeysHolder.KeyType.filesKey);
		} else {
			result = new FileOutputStream(getDecryptedFile(destination));
		}

		return result;
	}

	/**
	 * returns a progress-reporting output stream on the destination, encrypting
	 * if the storage encryption is ON and the destination has an encrypted name
	 * 
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public OutputStream getCountingFileOutputStream(File destination, CountingFileInputStream.ProgressionListener liste)
			throws GeneralSecurityException, IOException {
		OutputStream result = null;
		// The counting stream opens the destination as given; its name is not changed here.
		CountingFileOuputStream cfos = new CountingFileOuputStream(destination, liste);
		// Encryption requires both the policy and an already-prefixed name, so a plain name is
		// written unencrypted even when the policy is on.
		if (isEncryptionEnabled() && destination.getName().startsWith(ENCRYPTED_PREFIX)) {
			result = KeysHolder.getInstance().getEncryptingOutputStream(cfos, KeysHolder.KeyType.filesKey);
		} else {
			result = cfos;
		}

		return result;
	}

	// ***********************************************************
	// FILE STORE ENCRYPTION PART
	// ***********************************************************
	public File getThumbnailFileForItem(Item item, Configuration.ThumbnailSize ts) {
		File f = JamUtils.getThumbnailFileForItem(item, ts);
		// This getter and the four that follow only add the prefix while the policy is on, which
		// is why switching the policy must rename the files on disk.
		if (isEncryptionEnabled()) {
			f = getEncryptedFile(f);
		}
		return f;
	}

	public File getLocalFileForItem(Item item) {
		File f = JamUtils.getLocalFileForItem(item);
		if (isEncryptionEnabled()) {
			f = getEncryptedFile(f);
		}
		return f;
	}

	public File getSavedFileForItem(Item item) {
		File f = JamUtils.getSavedFileForItem(item);
		if (isEncryptionEnabled()) {
			f = getEncryptedFile(f);
		}
		return f;
	}

	public File getDownloadDestinationForItem(Item item) {
		File f = JamUtils.getDownloadDestinationForItem(item);
		if (isEncryptionEnabled()) {
			f = getEncryptedFile(f);
		}
		return f;
	}

	public File getSyncFileForItem(Item item) {
		File f = JamUtils.getSyncFileForItem(item);
		if (isEncryptionEnabled()) {
			f = getEncryptedFile(f);
		}
		return f;
	}

	// ***********************************************************

	public File ensureClearFile(File source) {
		// An already clear source equals its clear name and is returned without any I/O; otherwise
		// any existing clear copy is replaced by a new decryption.
		File result = getDecryptedFile(source);
		if (!result.equals(source)) {
			decryptFile(source, result);
		}
		return result;
	}

	public static String getCleanName(String cryptedName) {
		// Example: ENCRYPTED_PREFIX + "a.txt" gives a.txt, and a.txt is returned as is.
		return (cryptedName.startsWith(ENCRYPTED_PREFIX)) ? cryptedName.substring(ENCRYPTED_PREFIX.length())
				: cryptedName;
	}

	/**
	 * Clears unencrypted files in the <b>root</b>
	 */
	private void clearFolder(File folder) {
		// Despite the Javadoc, this recurses into every subfolder; it deletes only unprefixed
		// files and keeps directories and encrypted files.
		final File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					if (!f.getName().startsWith(ENCRYPTED_PREFIX)) {
						f.delete();
					}
				} else if (f.isDirectory()) {
					clearFolder(f);
				}
			}
		}
	}

	public void clearUserData() {
		// This runs only with encryption on and a user signed in, where the clear files are
		// temporary copies such as those from ensureClearFile.
		if (isEncryptionEnabled() && OperationServiceV2.getInstance().isAuthenticatedInApp()) {
			User u = OperationServiceV2.getInstance().getActualUser();

			File appData = new File(JamUtils.getAppDataPathForUser(u));
			clearFolder(appData);

			File syncData = new File(JamUtils.getSyncPathForUser(u));
			clearFolder(syncData);

		}
	}

	public void clearThumbnails(Configuration.ThumbnailSize ts) {
		StringBuilder sb = new StringBuilder(JamUtils.getCachePathForUser(OperationServiceV2.getInstance()
				.getActualUser()));
		sb.append("thumbnails/");
		// Any size other than MEDIUM, null included, maps to the small thumbnail folder.
		if (ts == Configuration.ThumbnailSize.MEDIUM) {
			sb.append("medium/");
		} else {
			sb.append("small/");
		}
		File thumbnailsStoreDir = new File(sb.toString());
		clearFolder(thumbnailsStoreDir);
	}

	public void checkRetentionPolicy() {
		SecurityPolicyManager sp = SecurityPolicyManager.getInstance(context);
		if (sp.isPolicyEnable("POLICY_DATA_RETENTION")) {
			String retentionTimeString = sp.getPolicyOptionValue("POLICY_DATA_RETENTION", "rententionTime");
			// Long.parseLong throws NumberFormatException if the option is missing or not numeric.
			// The value is subtracted from the current time in milliseconds, so it is read as a
			// duration in milliseconds.
			long retentionTime = Long.parseLong(retentionTimeString);

			String forceCacheRetention = sp.getPolicyOptionValue("POLICY_DATA_RETENTION",
					"forceCacheRetentionTime");
			// A missing option counts as false, so each kind of retention runs only when
			// explicitly forced.
			if (forceCacheRetention != null && Boolean.parseBoolean(forceCacheRetention)) {
				checkCacheRetention(retentionTime);
			}

			String forceOfflineRetention = sp.getPolicyOptionValue("POLICY_DATA_RETENTION",
					"forceOfflineRetentionTime");
			if (forceOfflineRetention != null && Boolean.parseBoolean(forceOfflineRetention)) {
				// Sync dir
				checkSyncFoldersRetention(retentionTime);
				// Favorites
				checkFavoritesRetention(retentionTime);
			}
		}
	}

	private void checkCacheRetention(long retentionTime) {
		User u = OperationServiceV2.getInstance().getActualUser();
		// cache dir
		String thumbPath = JamUtils.getCachePathForUser(u);
		File thumbDir = new File(thumbPath);
		checkRetention(thumbDir, retentionTime);

		// app data dir, favorites dir excluded

		String saveDirName = Configuration.getSavedDirName();

		// Top-level entries of the app data folder are checked one by one so that the folder named
		// by getSavedDirName can be skipped; favorites are aged only under the offline option.
		String cachePath = JamUtils.getAppDataPathForUser(u);
		File cacheDir = new File(cachePath);
		final File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (!f.getName().equals(saveDirName)) {
				checkRetention(f, retentionTime);
			}
		}

	}

	private void checkFavoritesRetention(long retentionTime) {
		User u = OperationServiceV2.getInstance().getActualUser();
		// favorites dir only
		String favoritesPath = JamUtils.getSavedFilesPathForUser(u);
		File favoritesDir = new File(favoritesPath);
		checkRetention(favoritesDir, retentionTime);

	}

	private void checkRetention(File checkDirectory, long retentionTime) {
		// Example: with retentionTime 86400000, a file last modified more than one day ago is
		// deleted. Directories are walked but never removed.
		long deleteBefore = System.currentTimeMillis() - retentionTime;
		final File[] files = checkDirectory.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				checkRetention(f, retentionTime);
			} else if (f.isFile()) {
				if (f.lastModified() < deleteBefore) {
					f.delete();
				}
			}
		}
	}

	private void checkSyncFoldersRetention(long retentionTime) {
		List<Item> syncFolders = ItemCacheService.getInstance().listFoldersWithSyncEnabled();
		for (Item i : syncFolders) {
			checkSyncRetention(i, retentionTime);
		}
	}

	private void checkSyncRetention(Item syncFolder, long retentionTime) {
		long deleteBefore = System.currentTimeMillis() - retentionTime;
		// The age is read from each item's sync path as given by getSyncFileForItem, so the prefix
		// follows the current policy.
		List<Item> files = ItemCacheService.getInstance().listItemsWithParent(syncFolder, false);
		for (Item i : files) {
			File f = getSyncFileForItem(i);
			// File.lastModified returns 0 for a missing file, so an item whose file is absent also
			// counts as expired and is marked for sync again.
			if (f.lastModified() < deleteBefore) {
				f.delete();
				// The item status is reset and saved so a later sync fetches the deleted file
				// again.
				i.setSyncStatus(Item.SynchronizationStatus.TO_SYNCHRONIZE);
				ItemCacheService.getInstance().update(i);
			}
		}
	}

	public void clearOutbox() {

		User u = OperationServiceV2.getInstance().getActualUser();

		String outboxPathString = JamUtils.getOutboxDataPathForUser(u);
		File outboxFolder = new File(outboxPathString);
		final File[] files = outboxFolder.listFiles();
		if (files != null) {
			for (File f : files) {
				// Only direct entries are deleted; File.delete fails on a non-empty subfolder,
				// leaving it in place.
				f.delete();
			}
		}

	}
}
