/*
 * Sends the app's server requests and tracks the login state. Each public request builds an
 * operation from the REST v2 factory and then takes one of two paths: it is queued on a single
 * worker thread, ordered by priority and then by issue id, or, for background transfers, it is
 * handed to a bound background service. Before queuing, the code checks connectivity and whether
 * the session has expired; an expired session triggers a quiet re-authentication that is queued at
 * high priority ahead of the request. Results, errors, progress and cancellations are posted back
 * through a Handler on the thread that called init, and a lock in each runnable lets a
 * cancellation silence callbacks that are still waiting. The login, workspace, user id and
 * encrypted password live in one private preference file, which a successful authentication fills
 * and a disconnection clears except for the server address; init must run once before getInstance.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.LocalBroadcastManager;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByFolderParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.StorageInformation;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.SecureUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.FileTransferOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.net.operation.OperationFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2.RestOperationFactoryV2;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.ConnectTimeoutException;

public class OperationServiceV2 {

	public static final String EXTRA_UPLOAD_PARENT_ITEM = "EXTRA_UPLOAD_PARENT_ITEM";

	public static final String BACKGROUND_UPLOAD_FINISHED_INTENT = "com.ixlalor.jam.BACKGROUND_UPLOAD_FINISHED_INTENT";

	/**
	 * Action of the local broadcast that disconnect sends before disconnectInApp clears the
	 * preferences, so receivers can still read the user's settings.
	 */
	public static final String INTENT_USER_DISCONNECTED = "com.odrive.jam.USER_DISCONNECTED";

	public static final String INTENT_CONNECTIVITY_CHANGED = "com.odrive.jam.CONNECTIVITY_CHANGED";

	private static final String TAG = "OperationServiceV2";

	/**
	 * Set once by init under lock; a second init throws instead of replacing it, so the
	 * constructor's service binding and executor are created only once.
	 */
	private static OperationServiceV2 instance;

	private final Context context;

	private final OperationFactory operationFactory;

	/**
	 * Guards instance in both init and getInstance; it is static because no instance exists yet
	 * when init runs.
	 */
	private static Object lock = new Object();

	/**
	 * Keys in the private preference file. The user id key doubles as the in-app login flag, since
	 * isAuthenticatedInApp treats a missing value (default -1) as logged out.
	 */
	private static final String PREF_AUTH_LOGIN = "PREF_AUTH_LOGIN";
	private static final String PREF_AUTH_WORKSPACE = "PREF_AUTH_WORKSPACE";
	private static final String PREF_AUTH_USER_ID = "PREF_AUTH_USER_ID";
	private static final String PREF_AUTH_PASSWORD = "PREF_AUTH_PASSWORD";

	/**
	 * Queue priorities read by OperationRunnable.compareTo, where a larger value runs earlier.
	 * Only the reconnection authentication uses HIGH, and only small thumbnails use LOW.
	 */
	private static final short HIGH_PRORITY = 1;
	private static final short NORMAL_PRORITY = 0;
	private static final short LOW_PRORITY = -1;

	/**
	 * Null until onServiceConnected delivers the binder, and null again after
	 * onServiceDisconnected; transfers requested in those windows wait in the pending lists.
	 */
	private BackgroundOperationServicev2 boundBackgroundService;

	/** Transfers asked before the background service is bound, in their order. */
	private final List<FileTransferOperation> pendingUploads = new ArrayList<FileTransferOperation>();
	private final List<FileTransferOperation> pendingDownloads = new ArrayList<FileTransferOperation>();

	/**
	 * Calling it a second time throws IllegalStateException. The thread that calls it also owns
	 * the Handler that delivers every listener callback.
	 */
	public static void init(Context context) {
		synchronized (lock) {
			if (instance != null) {

				throw new IllegalStateException("RestOperationService has already been initialized");
			}
			instance = new OperationServiceV2(context);
		}
	}

	public static OperationServiceV2 getInstance() {
		synchronized (lock) {
			if (instance == null) {

				throw new IllegalStateException("RestOperationService has not been initialized");
			}

			return instance;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			if (BackgroundOperationServicev2.LocalBinder.class.isAssignableFrom(service.getClass())) {
				boundBackgroundService = ((BackgroundOperationServicev2.LocalBinder) service).getService();
				// Transfers asked before the service was bound are handed to it now.
				for (FileTransferOperation upload : pendingUploads) {
					boundBackgroundService.addUpload(upload);
				}
				for (FileTransferOperation download : pendingDownloads) {
					boundBackgroundService.addDownload(download);
				}
				// The lists are cleared only after both loops, so each transfer queued before
				// binding is handed over exactly once.
				pendingUploads.clear();
				pendingDownloads.clear();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			boundBackgroundService.onDestroy();
			// Until the next connection, uploadFileInBackground and downloadItemInBackground fall
			// back to the pending lists.
			boundBackgroundService = null;

		}
	};
	/**
	 * Cached current user. It is volatile because handler callbacks write it and
	 * isAuthenticatedInApp refreshes it from whichever thread calls it, including the worker.
	 */
	private volatile User actualUser;
	/**
	 * Set true only by handleAuthenticationSucced, and cleared by handleAuthenticationFailed and
	 * disconnect. It is not persisted, so after a restart the user is logged in locally but not
	 * with the server until an authentication succeeds.
	 */
	private boolean isAuthenticatedWithServer;
	/**
	 * Wall-clock time of the last request the worker started, or 0 right after an authentication
	 * or disconnect is issued; 0 turns off the session-expiry check in executeOperation and in the
	 * background transfer methods.
	 */
	protected final AtomicLong lastRequestTime;

	/**
	 * Builds the OperationService.
	 * 
	 * @param context
	 *            the {@link android.content.Context Context}
	 */
	private OperationServiceV2(Context context) {
		// Binding starts here, but onServiceConnected arrives later on the main looper, so
		// transfers requested right after init end up in the pending lists.
		this.context = context;
		this.isAuthenticatedWithServer = false;
		lastRequestTime = new AtomicLong(0);
		operationFactory = new RestOperationFactoryV2();
		// init service for uploading file in background
		context.bindService(new Intent(context, BackgroundOperationServicev2.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

	}

	/**
	 * The SSL flags are static state in RestProcessor, so they apply to every operation and
	 * outlive disconnect; keepServer copies the current flag into the preferences.
	 */
	public void setUseSSL(boolean useSSL) {
		RestProcessor.setUseSSL(useSSL);
	}

	public boolean useSLL() {
		return RestProcessor.useSLL();
	}

	public void setUseStrongSSL(boolean useStrongSSL) {
		RestProcessor.setUseStrongSSL(useStrongSSL);
	}

	public boolean useStrongSLL() {
		return RestProcessor.useStrongSSL();
	}

	/**
	 * Cancel an operation.
	 * 
	 * @param operation
	 *            the {@link Operation} to cancel
	 */
	public void cancelOperation(Operation operation) {
		// An operation queued through executeOperation is found by id: cancel aborts it, drops its
		// map entry and posts operationCanceled, and remove takes it off the queue if it has not
		// started. An operation missing from the map, such as a background transfer or one whose
		// result was already delivered, is only aborted.
		if (operation != null) {
			final OperationRunnable operationRunnable = runnableMap.get(operation.getOperationId());
			if (operationRunnable != null) {
				operationRunnable.cancel();
				executor.remove(operationRunnable);
			} else {
				operation.abort();
			}
		}
	}

	/**
	 * Cancel all operation.
	 */
	public void cancelAllOperations() {
		// Each runnable is taken off the queue before it is cancelled. The one already running is
		// aborted, and its later callbacks are silenced by notifyCancelled. The reconnection
		// runnable from tryReconnectWithServer is not in the map, so it stays queued.
		for (OperationRunnable operationRuneable : runnableMap.values()) {
			executor.remove(operationRuneable);
			operationRuneable.cancel();
		}
		runnableMap.clear();
	}

	public void interruptBackgroundServices() {

		// Before the background service is bound there is no transfer to stop.
		if (boundBackgroundService != null) {
			boundBackgroundService.stopBackgroundThread();
		}

	}

	/**
	 * True only when a user is stored locally and a server authentication has succeeded since the
	 * last failure or disconnect.
	 */
	public boolean isAuthenticatedWithServer() {
		return isAuthenticatedInApp() && isAuthenticatedWithServer;
	}

	public boolean isAuthenticatedInApp() {
		// Reads the id written by handleAuthenticationSucced and reloads that user from the
		// database on every call, refreshing actualUser as a side effect. A negative id, including
		// the default -1 after the preferences are cleared, means logged out.
		final int authUserId = getOperationServicePreferences().getInt(PREF_AUTH_USER_ID, -1);
		if (authUserId >= 0) {
			actualUser = DAOFactory.getUserDAO().get(new User(authUserId));
			return actualUser != null;
		} else {
			return false;
		}
	}

	public User getActualUser() {
		// isAuthenticatedInApp has just reloaded actualUser, so the inner lookup matters only if
		// another thread nulls it in between. When logged out this throws instead of returning
		// null, which also affects downloadProfilePicture and listContacts.
		if (isAuthenticatedInApp()) {
			if (actualUser == null) {
				final int authUserId = getOperationServicePreferences().getInt(PREF_AUTH_USER_ID, -1);
				actualUser = DAOFactory.getUserDAO().get(new User(authUserId));
				// if not in BDD it's an error

				if (actualUser == null) {
					throw new IllegalStateException("User with id " + authUserId
							+ " auth in app but nothing found in DB");
				}
			}
		} else {
			throw new IllegalStateException("No actual user because, not auth in app");
		}
		return actualUser;
	}

	/**
	 * Try Authentication
	 */
	public Operation tryAuthentication(String login, String pwd, String workspace,
			OperationResultListener<User> resultListener) {
		// create transient authOperation for first identification;
		Operation authOperation = operationFactory.createAuthenticationOperation(login, pwd, workspace);
		// Resetting the timestamp keeps executeOperation from treating an old idle session as
		// expired and launching a reconnection with the previously stored credentials before this
		// login.
		lastRequestTime.set(0);
		// The wrapper stores the credentials and creates the user's folders on success before the
		// caller's listener hears of it; on failure it only clears the server flag.
		return executeOperation(authOperation, new AuthenticationResultListener(resultListener));

	}

	/**
	 * Try connection with server, using credentials stored in preferences.
	 */
	public Operation connectWithServer(OperationResultListener<User> resultListener) {

		// get Credentials
		SharedPreferences appPref = getOperationServicePreferences();
		// creating authentication operation;
		Operation operation = operationFactory.createAuthenticationOperation(appPref.getString(PREF_AUTH_LOGIN, ""),
				getCurrentUserPassword(appPref), appPref.getString(PREF_AUTH_WORKSPACE, ""));
		// Missing preferences give an empty login and workspace and a null password; nothing is
		// checked locally before the request is queued.
		lastRequestTime.set(0);
		return executeOperation(operation, new AuthenticationResultListener(resultListener));
	}

	/**
	 * Disconnect the current user.
	 */
	public Operation disconnect(OperationResultListener<Void> resultListener, boolean wipeUserdata) {
		// Pending operations are cancelled first so none of them runs once the session is gone;
		// the disconnect request is queued afterwards and is not part of that cancellation.
		cancelAllOperations();
		isAuthenticatedWithServer = false;
		// With the timestamp at 0, executeOperation cannot see an expired session here. Otherwise
		// it would call tryReconnectWithServer, which, with reconnection disabled, would call
		// disconnect again.
		lastRequestTime.set(0);
		// disconnect operation
		Operation disconnectOperation = operationFactory.createDisconnectOperation();
		// execute regardless on authentication status.
		disconnectOperation = executeOperation(disconnectOperation, resultListener);
		// warn ui that user is disconnected. On the main thread the receivers run at once, while
		// the sync settings they read are still in the preferences disconnectInApp clears.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(INTENT_USER_DISCONNECTED));
		} else {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(INTENT_USER_DISCONNECTED));
		}
		// disconnectInApp runs after the disconnect request is queued but usually before it
		// executes; keepServer preserves the host and scheme that the request reads.
		if (isAuthenticatedInApp() && getActualUser() != null) {
			disconnectInApp(wipeUserdata);
		}
		return disconnectOperation;
	}

	public Operation getFolderContent(Item folder, OperationResultListener<List<Item>> resultListener) {
		final Operation folderContentOperation = operationFactory.createGetFolderContentOperation(folder);
		return executeOperation(folderContentOperation, resultListener);
	}

	public Operation getSecurityOptions(OperationResultListener<List<Option>> resultListener) {
		final Operation securityOperation = operationFactory.createGetSecurityOptionsOperation();
		return executeOperation(securityOperation, resultListener);
	}

	public Operation deleteItem(List<Item> itemToDelete, OperationResultListener<List<Item>> resultListener) {
		final Operation deleteOperation = operationFactory.createDeleteItemOperation(itemToDelete);
		return executeOperation(deleteOperation, resultListener);
	}

	public Operation renameItem(Item itemToRename, String newName, OperationResultListener<Item> resultListener) {
		final Operation renameOperation = operationFactory.createRenameItemOperation(itemToRename, newName);
		return executeOperation(renameOperation, resultListener);
	}

	public Operation lockItems(List<Item> items, OperationResultListener<List<Item>> resultListener) {
		final Operation operation = operationFactory.createLockItemsOperation(items);
		return executeOperation(operation, resultListener);
	}

	public Operation unlockItems(List<Item> items, OperationResultListener<List<Item>> resultListener) {
		final Operation operation = operationFactory.createUnlockItemsOperation(items);
		return executeOperation(operation, resultListener);
	}

	public Operation createFolder(Item parentFolder, String folderName, OperationResultListener<Item> resultListener) {
		final Operation creationOperation = operationFactory.createCreateFolderOperation(folderName, parentFolder);
		return executeOperation(creationOperation, resultListener);
	}

	public Operation getProfileInformations(User user, OperationResultListener<User> resultListener) {
		final Operation getProfileOperation = operationFactory.createGetProfileOperation(user);

		// The caller's listener may be null; the wrapper still refreshes the cached user, and
		// handleAuthenticationSucced relies on that when it passes null.
		return executeOperation(getProfileOperation, new OperationResultListenerWrapper<User>(resultListener) {
			@Override
			public void operationFinished(Operation operation, User result) {
				// Dropping the cache and calling getActualUser reloads the user from the database
				// before the caller's listener runs. It throws IllegalStateException if the app
				// has logged out in the meantime.
				actualUser = null;
				getActualUser();
				super.operationFinished(operation, result);

			}
		});
	}

	public Operation updateProfileInformations(User user, OperationResultListener<User> resultListener) {
		final Operation updateOperation = operationFactory.createUpdateProfileOperation(user);
		return executeOperation(updateOperation, new OperationResultListenerWrapper<User>(resultListener) {
			@Override
			public void operationFinished(Operation operation, User result) {
				actualUser = null;
				getActualUser(); // Update user in application
				super.operationFinished(operation, result);
			}
		});
	}

	public Operation downloadItem(Item item, File dstFile, OperationResultListener<File> resultListener) {
		// Unlike downloadItemInBackground, this runs on the shared single-thread queue, so a long
		// download holds back every other queued operation until it ends.
		final Operation downloadOperation = operationFactory.createDownloadOperation(item, dstFile, item.getSize());
		return executeOperation(downloadOperation, resultListener);
	}

	public Operation downloadThumbnail(Item item, Configuration.ThumbnailSize thumnailSize,
			OperationResultListener<Item> resultListener) {
		final Operation downloadThumbnailOperation = operationFactory.createDownloadThumbnailOperation(item,
				thumnailSize);
		// Small thumbnails get LOW priority, so medium ones and ordinary requests queued later
		// still run first; among thumbnails of the same size, earlier requests run first.
		return executeOperation(downloadThumbnailOperation, resultListener,
				(thumnailSize == Configuration.ThumbnailSize.SMALL) ? LOW_PRORITY : NORMAL_PRORITY);
	}

	public Operation saveItemLocally(Item item, OperationResultListener<Item> resultListener) {
		final Operation saveInternalStorageOperation = operationFactory.createSaveItemLocallyOperation(item);
		return executeOperation(saveInternalStorageOperation, resultListener);
	}

	/**
	 * One counter serves both queued and background operations. The synchronized getter hands out
	 * each value once, incrementing by one per call and wrapping to Integer.MIN_VALUE after
	 * Integer.MAX_VALUE.
	 */
	private static int OPERATION_ID_COUNTER = 0;

	private static synchronized int getOperationId() {
		return OPERATION_ID_COUNTER++;
	}

	/**
	 * Returns false offline, with a toast, or when the session is idle for 30 minutes or more and
	 * no reconnection could be launched. The transfer goes to the bound background service, not
	 * the executor. Before the service connects, it waits until the service is bound.
	 */
	public boolean uploadFileInBackground(Item folderFile, File toUpload) {
		if (!AndroidUtils.isOnline(context)) {
			Toast.makeText(context, R.string.NO_INTERNET_ACCESS, Toast.LENGTH_SHORT).show();
			return false;
		} else if (lastRequestTime.get() > 0
				&& (System.currentTimeMillis() - lastRequestTime.get()) >= Configuration.SERVER_SESSION_IN_MILLIS
				&& !tryReconnectWithServer()) {
			// reconnection failed after expiration of the session
			return false;
		}
		final FileTransferOperation uploadOperation = operationFactory.createUploadOperation(folderFile, toUpload);
		// The id comes from the same counter as queued operations, but the transfer never enters
		// runnableMap, so cancelOperation can only abort it directly.
		uploadOperation.setOperationId(getOperationId());
		if (boundBackgroundService != null) {
			boundBackgroundService.addUpload(uploadOperation);
		} else {
			pendingUploads.add(uploadOperation);
		}
		return true;
	}

	/**
	 * Follows uploadFileInBackground: it shows a toast and returns false when offline, and returns
	 * false when the session has expired and no reconnection could be launched. When a
	 * reconnection is launched, the transfer is handed over at once, without waiting for the
	 * authentication queued on the worker.
	 */
	public boolean downloadItemInBackground(Item file, File destFile) {
		if (!AndroidUtils.isOnline(context)) {
			Toast.makeText(context, R.string.NO_INTERNET_ACCESS, Toast.LENGTH_SHORT).show();
			return false;
		} else if (lastRequestTime.get() > 0
				&& (System.currentTimeMillis() - lastRequestTime.get()) >= Configuration.SERVER_SESSION_IN_MILLIS
				&& !tryReconnectWithServer()) {
			// reconnection failed after expiration of the session
			return false;
		}
		final FileTransferOperation downloadOperation = operationFactory.createDownloadOperation(file, destFile,
				file.getSize());
		downloadOperation.setOperationId(getOperationId());
		if (boundBackgroundService != null) {
			boundBackgroundService.addDownload(downloadOperation);
		} else {
			pendingDownloads.add(downloadOperation);
		}
		return true;
	}

	public Operation downloadProfilePicture(OperationResultListener<File> resultListener) {
		// getActualUser throws IllegalStateException when logged out, before any check runs or any
		// listener is called.
		final Operation downloadProfileOperation = operationFactory.createDowloadProfilePictureOperation(getActualUser());
		return executeOperation(downloadProfileOperation, resultListener);
	}

	public Operation createShareByFolder(ShareByFolderParams shareByLinkParams,
			OperationResultListener<ShareByFolderParams> resultListener) {
		Operation shareByLinkOperation = null;
		shareByLinkOperation = operationFactory.createCreateShareByFolderOperation(shareByLinkParams);
		return executeOperation(shareByLinkOperation, resultListener);

	}

	public Operation createShareByMail(ShareByMailParams shareByMailParams,
			OperationResultListener<ShareByMailParams> resultListener) {
		Operation shareByMailOperation = null;
		shareByMailOperation = operationFactory.createCreateShareByMailOperation(shareByMailParams);
		return executeOperation(shareByMailOperation, resultListener);
	}

	public Operation createShareByLink(ShareByLinkParams shareByLinkParams,
			OperationResultListener<String> resultListener) {
		Operation shareByLinkOperation = null;
		shareByLinkOperation = operationFactory.createCreateShareByLinkOperation(shareByLinkParams);
		return executeOperation(shareByLinkOperation, resultListener);
	}

	public Operation listSharings(int start, int nbResult, OperationResultListener<List<Sharing>> resultListener) {
		Operation listSharingsOperation = null;
		listSharingsOperation = operationFactory.createListSharingsOperation(start, nbResult);
		return executeOperation(listSharingsOperation, resultListener);
	}

	public Operation resendSharingMail(Sharing sharing, boolean allOrPending,
			OperationResultListener<Sharing> resultListener) {
		Operation resendSharingMailOperation = null;
		resendSharingMailOperation = operationFactory.createResendSharingMailOperation(sharing, allOrPending);
		return executeOperation(resendSharingMailOperation, resultListener);
	}

	public Operation updateSharing(Sharing sharing, OperationResultListener<Sharing> resultListener) {
		Operation updateSharingOperation = null;
		updateSharingOperation = operationFactory.createUpdateSharingOperation(sharing);
		return executeOperation(updateSharingOperation, resultListener);
	}

	public Operation listContacts(Configuration.AddressbookEntryType contactType,
			OperationResultListener<List<Contact>> resultListener) {
		Operation listContactOperation = null;
		listContactOperation = operationFactory.createListContactOperation(contactType, getActualUser());
		return executeOperation(listContactOperation, resultListener);
	}

	public Operation deleteContact(Contact contactToDelete, OperationResultListener<Contact> resultListener) {
		Operation deleteContactOperation = null;
		deleteContactOperation = operationFactory.createDeleteContactOperation(contactToDelete);
		return executeOperation(deleteContactOperation, resultListener);
	}

	public Operation getContactPermission(Contact contact, OperationResultListener<Contact> resultListener) {
		Operation contactPermissionOperation = null;
		contactPermissionOperation = operationFactory.createGetContactPermissions(contact);
		return executeOperation(contactPermissionOperation, resultListener);
	}

	public Operation createOrUpdateContact(Contact contact, OperationResultListener<Contact> resultListener) {
		Operation createOrUpdateContactOperation = null;
		createOrUpdateContactOperation = operationFactory.createUpdateContactOperation(contact, contact.getId() < 0);
		return executeOperation(createOrUpdateContactOperation, resultListener);
	}

	public Operation listContactsInGroup(Contact groupContact, OperationResultListener<List<Contact>> resultListener) {
		Operation listContactsInGroupOperation = null;
		listContactsInGroupOperation = operationFactory.createListContactByGroupOperation(groupContact);
		return executeOperation(listContactsInGroupOperation, resultListener);
	}

	public Operation getStorageInformation(OperationResultListener<StorageInformation> resultListener) {
		Operation getStorageInformationOperation = null;
		getStorageInformationOperation = operationFactory.createGetStorageInformationOperation();
		return executeOperation(getStorageInformationOperation, resultListener);
	}

	public Operation modifyItemForm(Item item, OperationResultListener<String> resultListener) {
		Operation modifyItemFormOperation = null;
		modifyItemFormOperation = operationFactory.createModifyItemFormOperation(item);
		return executeOperation(modifyItemFormOperation, resultListener);
	}

	/**
	 * Execute directly in calling thread a given {@link Operation}
	 * 
	 * @param operation
	 *            the {@link Operation} to executeOperation
	 */
	public Serializable executeOperationSynchronous(Operation operation) throws OperationException, UserNotLoggedException {
		// Runs on the caller's thread with no connectivity or expiry check, no listener, no
		// runnableMap entry and no update to lastRequestTime. On UserNotLoggedException it
		// re-authenticates synchronously and retries by recursion, so each further rejection
		// triggers another reconnection. The original exception is rethrown once reconnection
		// fails, and an OperationException from start passes straight through.
		try
		{
			return operation.start();
		}
		catch (UserNotLoggedException e)
		{
			// try reconnection with server
			if (tryReconnectSynchronous()) {
				// relaunch operation if the reconnection was successful
				return executeOperationSynchronous(operation);
			} else {
				throw e;
			}
		}
		catch (SocketException e)
		{
			// SocketException and ConnectTimeoutException are both subclasses of IOException, so
			// they are caught first to map to TIME_OUT; any other I/O failure maps to
			// GENERIC_ERROR.
			JamLogger.w(this, "Error while executing operation " + operation, e);
			throw new OperationException(OperationException.TIME_OUT);
		}
		catch (ConnectTimeoutException e)
		{
			JamLogger.w(this, "Error while executing operation " + operation, e);
			throw new OperationException(OperationException.TIME_OUT);
		}
		catch (IOException e)
		{
			JamLogger.w(this, "Error while executing operation " + operation, e);
			throw new OperationException(OperationException.GENERIC_ERROR);
		}

	}

	private Operation executeOperation(Operation operation, OperationResultListener<?> resultListner) {
		return executeOperation(operation, resultListner, NORMAL_PRORITY);
	}

	/**
	 * There are three outcomes. Offline fails at once with NO_INTERNET_ACCESS. An expired session
	 * whose reconnection cannot be launched fails with USER_NOT_LOGGED. Otherwise the operation is
	 * queued and returned. Both failures call the listener on the caller's thread and return null.
	 * Expiry uses >=, so with the last request at time t, a call at exactly t +
	 * SERVER_SESSION_IN_MILLIS already counts as expired.
	 */
	private Operation executeOperation(Operation operation, OperationResultListener<?> resultListner, short priority) {
		// check Connectivity
		if (!AndroidUtils.isOnline(context)) {

			if (resultListner != null) {
				resultListner.operationFailed(operation, new OperationException(OperationException.NO_INTERNET_ACCESS));
			}
			return null;
		}
		// if last request is more than 30 minutes ago, reconnect first

		else if (lastRequestTime.get() > 0 &&
				(System.currentTimeMillis() - lastRequestTime.get()) >= Configuration.SERVER_SESSION_IN_MILLIS && !tryReconnectWithServer()) {
			// reconnection failed
			if (isAuthenticatedInApp() && resultListner != null) {
				// If tryReconnectWithServer has just disconnected, the preferences no longer hold
				// a user id, so the listener is not called at all.
				resultListner.operationFailed(operation, new OperationException(OperationException.USER_NOT_LOGGED));
			}
			return null;
		} else {
			// A reconnection launched by the check above is already queued at HIGH priority, so
			// this operation, submitted afterwards at a lower priority, runs after it.
			operation.setOperationId(getOperationId());
			final OperationRunnable operationRuneable = new OperationRunnable(operation, resultListner, priority);
			// execute hands the runnable itself, not a wrapper, to the PriorityBlockingQueue, so
			// OperationRunnable.compareTo decides the order of waiting runnables.
			executor.execute(operationRuneable);
			// We map it with a self generated opId
			runnableMap.put(operation.getOperationId(), operationRuneable);

			return operation;
		}
	}

	/************************ AUTHENTICATION **********************************/

	private class AuthenticationResultListener implements OperationResultListener<User> {

		private final OperationResultListener<User> resultListener;

		public AuthenticationResultListener(OperationResultListener<User> resultListener) {
			this.resultListener = resultListener;
		}

		/**
		 * Only the server flag is cleared; the stored credentials and local user remain, so the
		 * app stays logged in locally after a failed login or reconnection.
		 */
		@Override
		public void operationFailed(Operation operation, OperationException operationException) {
			// handle authentication failure
			handleAuthenticationFailed();
			// notify result listener
			if (resultListener != null) {
				resultListener.operationFailed(operation, operationException);
			}
		}

		/**
		 * Called on the handler thread through sendResult, so the credentials are committed and
		 * actualUser is set before the caller's listener is told.
		 */
		@Override
		public void operationFinished(Operation operation, User result) {
			// handle authentication.
			handleAuthenticationSucced(result);
			// notify result listener
			if (resultListener != null) {
				resultListener.operationFinished(operation, result);
			}
		}

		@Override
		public void operationPostProgress(Operation operation, Long progress) {
			// notify result listener
			if (resultListener != null) {
				resultListener.operationPostProgress(operation, progress);
			}
		}

		@Override
		public void operationStart(Operation operation) {

			// notify result listener
			if (resultListener != null) {
				resultListener.operationStart(operation);
			}
		}

		@Override
		public void operationCanceled(Operation operation) {
			if (resultListener != null) {
				// notify result listener
				resultListener.operationCanceled(operation);
			}
		}

	}

	/**
	 * Reports the stored user to the authentication listener whether the root listing succeeds or
	 * fails, so a failed listing does not fail the login it follows. Start, progress and
	 * cancellation are dropped, and the authentication listener must not be null.
	 */
	private static class RootLoadingResultListener implements OperationResultListener<List<Item>> {
		private final OperationResultListener<User> authResultListener;
		private final User user;

		public RootLoadingResultListener(OperationResultListener<User> resultListener, User u) {
			this.authResultListener = resultListener;
			this.user = u;
		}

		@Override
		public void operationFailed(Operation operation, OperationException operationException) {
			authResultListener.operationFinished(operation, user);
		}

		@Override
		public void operationFinished(Operation operation, List<Item> result) {
			authResultListener.operationFinished(operation, user);
		}

		@Override
		public void operationPostProgress(Operation operation, Long progress) {
		}

		@Override
		public void operationStart(Operation operation) {
		}

		@Override
		public void operationCanceled(Operation operation) {

		}
	}

	/**
	 * Try reconnection with server depending on Auto-reconnection.
	 * 
	 * @return a boolean indicating if reconnection have been launch.
	 */
	protected boolean tryReconnectWithServer() {
		// Returns true only when a background authentication was queued. False covers both
		// branches that disconnect, and also the case of a locally logged-in user who is offline,
		// which leaves the session untouched.
		boolean reconnectionLaunched = false;
		// With the wipe policy on, either disconnect branch below wipes the user's data, even
		// though no caller asked for it.
		boolean wipeUserData = SecurityPolicyManager.getInstance(context).isPolicyEnable(
				"POLICY_FORCE_WIPE_ON_DISCONNECT");
		// if reconnection with server option is off, disconnect.
		if (!Configuration.isAutoReconnectEnabled()) {
			disconnect(null, wipeUserData);
		} else if (!isAuthenticatedInApp()) {
			// We're not identified
			disconnect(null, wipeUserData);
		} else if (AndroidUtils.isOnline(context)) {
			// If there's an internet connection we reconnect quietly.
			SharedPreferences appPreferences = getOperationServicePreferences();
			// First reset the time stamp so the subsequent connection
			// operations we
			// can use for other purpose aren't subject to the session timeout
			// policy
			lastRequestTime.set(0);
			// creating authentication operation;
			final Operation authOperation = operationFactory.createAuthenticationOperation(
					appPreferences.getString(PREF_AUTH_LOGIN, ""),
					getCurrentUserPassword(appPreferences),
					appPreferences.getString(PREF_AUTH_WORKSPACE, ""));
			authOperation.setOperationId(getOperationId());
			// The reconnection bypasses executeOperation. It gets HIGH priority to overtake queued
			// requests, skips the connectivity and expiry checks, and never enters runnableMap, so
			// cancelOperation and cancelAllOperations cannot reach it. Its wrapper holds a null
			// listener, so success only stores the credentials and failure only clears the server
			// flag.
			final OperationRunnable authOperationRunnable = new OperationRunnable(authOperation, new AuthenticationResultListener(
					null), HIGH_PRORITY);
			executor.execute(authOperationRunnable);
			reconnectionLaunched = true;
		}
		return reconnectionLaunched;
	}

	/**
	 * Forwards every callback to a listener that may be null. The profile methods subclass it to
	 * override operationFinished and act before forwarding.
	 */
	private class OperationResultListenerWrapper<T> implements OperationResultListener<T> {

		private final OperationResultListener<T> resultListener;

		public OperationResultListenerWrapper(OperationResultListener<T> resultListener) {
			this.resultListener = resultListener;
		}

		@Override
		public void operationFailed(Operation operation, OperationException operationException) {
			if (resultListener != null) {
				resultListener.operationFailed(operation, operationException);
			}
		}

		@Override
		public void operationFinished(Operation operation, T result) {
			if (resultListener != null) {
				resultListener.operationFinished(operation, result);
			}
		}

		@Override
		public void operationPostProgress(Operation operation, Long progress) {
			if (resultListener != null) {
				resultListener.operationPostProgress(operation, progress);
			}
		}

		@Override
		public void operationStart(Operation operation) {
			if (resultListener != null) {
				resultListener.operationStart(operation);
			}
		}

		@Override
		public void operationCanceled(Operation operation) {
			if (resultListener != null) {
				// notify result listener
				resultListener.operationCanceled(operation);
			}

		}

	}

	/**
	 * A queued unit of work for the single worker. It runs the operation, maps its exceptions to
	 * OperationException codes and posts each listener callback to the handler. lock orders
	 * cancellation against those posts, and once a cancellation is delivered resultListener is
	 * null, which silences callbacks that run afterwards.
	 */
	private class OperationRunnable implements Runnable, Comparable<OperationRunnable>, ProgressHandler {
		protected final Object lock;
		protected final Operation operation;
		protected OperationResultListener<?> resultListener;
		/**
		 * Set when the runnable requeues itself after a reconnection, so a second
		 * UserNotLoggedException fails the operation instead of looping.
		 */
		private boolean retry = false;
		private final short priority;

		public OperationRunnable(Operation operation, OperationResultListener<?> resultListener, short priority) {
			this.operation = operation;
			this.resultListener = resultListener;
			this.priority = priority;
			this.lock = new Object();
		}

		@Override
		public void run() {
			// cancel holds the same lock, so an abort lands either before this check, and the run
			// is skipped, or after it, where the isAborted checks in the posting methods catch it.
			synchronized (lock) {
				if (operation.isAborted()) {
					runnableMap.remove(operation.getOperationId());
					JamLogger.v(this, "Operation " + operation + " CANCELLED");
					return;
				}
			}

			notifyStart(); // We launch the Operation
			operation.setProgressOperationHandler(this);
			boolean fail = true;
			try {
				// The time is recorded when the operation starts, not when it ends, so the
				// session-expiry check measures a long transfer from its start.
				lastRequestTime.set(System.currentTimeMillis());
				Serializable result = operation.start();
				sendResult(result);
				fail = false;
			} catch (UserNotLoggedException e) {
				JamLogger.d(this, "Session expired. Try to reconnect.");
				if (retry) {
					JamLogger.i(this, "Operatation " + operation + " already retried. Abort");
					notifyError(new OperationException(OperationException.USER_NOT_LOGGED));
				} else if (tryReconnectWithServer()) {
					JamLogger.i(this, "Reconnection launched. Reintroduce operation  " + operation + "  in the queue");
					retry = true;
					// The requeued runnable keeps its id and priority. It runs after the HIGH
					// authentication just queued and ahead of later requests of its own priority,
					// and it cannot start before this run returns because there is only one
					// worker.
					executor.execute(this);
					return;
				} else if (isAuthenticatedInApp()) {
					// If neither branch applies, tryReconnectWithServer has just disconnected, and
					// the cancelAllOperations call inside disconnect also cancels this runnable
					// through runnableMap; no error is posted.
					JamLogger.w(this, "Can't reconnect. Operatation " + operation + " ABORTED");
					notifyError(new OperationException(OperationException.USER_NOT_LOGGED));
				}
			} catch (OperationException e) {
				JamLogger.w(this, "Error while executing operation " + operation, e);
				notifyError(e);
			} catch (SocketException e) {
				// This mirrors executeOperationSynchronous: socket errors and connect timeouts
				// become TIME_OUT, while other IOExceptions become GENERIC_ERROR.
				JamLogger.w(this, "Error while executing operation " + operation, e);
				notifyError(new OperationException(OperationException.TIME_OUT));
			} catch (ConnectTimeoutException e) {
				JamLogger.w(this, "Error while executing operation " + operation, e);
				notifyError(new OperationException(OperationException.TIME_OUT));
			} catch (IOException e) {
				JamLogger.w(this, "Error while executing operation " + operation, e);
				notifyError(new OperationException(OperationException.GENERIC_ERROR));
			}
			// Reached after every outcome except the requeue; only logging depends on it, since
			// the listener calls were already decided above.
			if (operation.isAborted()) {
				JamLogger.v(this, "Operation " + operation + " CANCELLED during excecution");
			} else if (!fail) {
				JamLogger.v(this, "Operation " + operation + " SUCCED");
			}

		}

		/**
		 * Aborts under the lock and then posts operationCanceled, which nulls the listener. Start,
		 * progress or error callbacks that run after it find null and are dropped; a result is
		 * also dropped because its delivery rechecks isAborted.
		 */
		void cancel() {
			synchronized (lock) {
				operation.abort();
				// We remove it from the executor
				runnableMap.remove(operation.getOperationId());
				notifyCancelled();
			}
		}

		/**
		 * The listener is nulled inside the posted runnable rather than here, so callbacks already
		 * queued ahead of it still reach it; the null check also means a second cancel delivers
		 * operationCanceled only once.
		 */
		private void notifyCancelled() {
			synchronized (lock) {
				// notify resultListener if it was not cancelled
				if (resultListener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							OperationResultListener<?> safeResultListner = null;
							synchronized (lock) {
								if (resultListener == null) {
									// Either null or cancelled
									return;
								}
								// Reset the result listener
								safeResultListner = resultListener;
								resultListener = null;
							}
							// We call call it safely outside of the sync block,
							// there's no risk it will be long
							safeResultListner.operationCanceled(operation);
						}
					});
				}
			}

		}

		/**
		 * An aborted operation reports no error. The map entry is removed when the error is
		 * delivered, even if the listener has gone.
		 */
		private void notifyError(final OperationException operationException) {
			synchronized (lock) {
				if (!operation.isAborted()) {
					// notify resultListener if it was not cancelled
					if (resultListener != null && operationException != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								OperationResultListener<?> safeResultListner = null;
								synchronized (lock) {
									runnableMap.remove(operation.getOperationId());
									if (resultListener == null) {
										// Either null or cancelled
										return;
									}
									safeResultListner = resultListener;
								}
								// We call call it safely outside of the sync
								// block,
								// there's no risk it will be long
								safeResultListner.operationFailed(operation, operationException);
							}
						});
					}
				}
			}

		}

		/**
		 * The abort state is checked twice, once here on the worker and again on the handler
		 * thread just before delivery, so a cancel that arrives between the two still suppresses
		 * the result.
		 */
		private void sendResult(final Object result) {
			synchronized (lock) {
				if (!operation.isAborted()) {
					// notify resultListener if it was not cancelled
					if (resultListener != null) {
						handler.post(new Runnable() {
							@SuppressWarnings({ "rawtypes", "unchecked" })
							@Override
							public void run() {
								OperationResultListener safeResultListner = null;
								synchronized (lock) {
									runnableMap.remove(operation.getOperationId());
									if (resultListener == null || operation.isAborted()) {
										// Either null or cancelled
										return;
									}
									safeResultListner = resultListener;
								}
								// We call call it safely outside of the sync
								// block,
								// there's no risk it will be long
								safeResultListner.operationFinished(operation, result);
							}
						});
					}
				}
			}

		}

		/**
		 * Posted before the operation starts, so on the handler thread operationStart comes before
		 * any progress or result callback for the same runnable.
		 */
		private void notifyStart() {
			synchronized (lock) {
				// notify resultListener if it was not cancelled
				if (resultListener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							OperationResultListener<?> safeResultListner = null;
							synchronized (lock) {
								if (resultListener == null) {
									// Either null or cancelled
									return;
								}
								safeResultListner = resultListener;
							}
							// We call call it safely outside of the sync block,
							// there's no risk it will be long
							safeResultListner.operationStart(operation);
						}
					});
				}
			}

		}

		@Override
		public void postProgress(final Serializable progress) throws PendingIntent.CanceledException {
			synchronized (lock) {
				if (!operation.isAborted()) {
					// notify resultListener if it was not cancelled
					if (resultListener != null) {
						handler.post(new Runnable() {
							@SuppressWarnings({ "rawtypes", "unchecked" })
							@Override
							public void run() {
								OperationResultListener safeResultListner = null;
								synchronized (lock) {
									if (resultListener == null) {
										// Either null or cancelled
										return;
									}
									safeResultListner = resultListener;
								}
								// We call call it safely outside of the sync
								// block,
								// there's no risk it will be long
								safeResultListner.operationPostProgress(operation, (Long) progress);
							}
						});
					}
				}
			}
		}

		/**
		 * PriorityBlockingQueue takes the smallest element first, so a higher priority returns -1
		 * and runs earlier; equal priorities fall back to the id, which gives first-in first-out
		 * order. For example, HIGH (1) against NORMAL (0) returns -1, and for two NORMAL runnables
		 * with ids 5 and 7, 5 comes first.
		 */
		@Override
		public int compareTo(OperationRunnable another) {
			if (priority == another.priority) {
				return operation.getOperationId() <= another.operation.getOperationId() ? -1 : 1;
			} else if (priority < another.priority) {
				return 1;
			} else {
				return -1;
			}

		}

		/**
		 * Equality uses priority and id, which ThreadPoolExecutor.remove relies on when
		 * cancelOperation and cancelAllOperations take a runnable off the queue.
		 */
		@Override
		public boolean equals(Object o) {
			if (this != o) {
				if (o instanceof OperationRunnable) {
					final OperationRunnable another = (OperationRunnable) o;
					return priority == another.priority &&
							operation.getOperationId() == another.operation.getOperationId();
				} else {
					return false;
				}
			} else {
				return true;
			}
		}

		/**
		 * Built from the same two fields as equals; priority 0 and id 5 give (17 + 0) * 31 + 5 =
		 * 532.
		 */
		@Override
		public int hashCode() {
			return (17 + priority) * 31 + operation.getOperationId();
		}
	}

	/**
	 * Maps operation id to queued runnable for cancellation. executeOperation adds entries; they
	 * are removed when a result or error is delivered, on cancel, when run skips an aborted
	 * operation, or by cancelAllOperations.
	 */
	protected final ConcurrentHashMap<Integer, OperationRunnable> runnableMap = new ConcurrentHashMap<Integer, OperationRunnable>();

	/**
	 * The no-argument constructor binds the Handler to the looper of the thread that called init,
	 * which therefore needs one; every listener callback runs there.
	 */
	protected final Handler handler = new Handler();

	/**
	 * With one core and one maximum thread, operations run one at a time. The priority queue is
	 * unbounded, so execute never rejects for lack of room, and waiting runnables are ordered by
	 * compareTo, while the one already running is never preempted.
	 */
	protected final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
			new PriorityBlockingQueue<Runnable>());

	/**
	 * The profile refresh is skipped for contact users. It is queued before the credentials are
	 * committed, but its result is posted to the same handler this method runs on, so the user id
	 * is already stored when the refresh reads it.
	 */
	private void handleAuthenticationSucced(User user) {
		// set authentication status
		isAuthenticatedWithServer = true;
		if (!user.isContact()) {
			getProfileInformations(user, null);
		}
		// save credentials into preferences
		SharedPreferences appPref = getOperationServicePreferences();
		SharedPreferences.Editor prefEdit = appPref.edit();
		prefEdit.putString(PREF_AUTH_LOGIN, user.getLogin());
		prefEdit.putString(PREF_AUTH_WORKSPACE, user.getWorkspace());
		prefEdit.putInt(PREF_AUTH_USER_ID, user.getUserId());
		// The password must be read here, before setPassword("") below blanks it, or the encrypted
		// empty value would be saved. The blanked object is also the one the caller's listener
		// receives next.
		storeUserPassword(prefEdit, user.getPassword());
		prefEdit.commit();

		// erase from memory credentials
		user.setPassword("");
		File cacheDIr = new File(JamUtils.getCachePathForUser(user));
		if (!cacheDIr.exists()) {
			cacheDIr.mkdirs();
		}
		File mediumThumbnailDIr = new File(cacheDIr.getAbsolutePath() + "/thumbnails/medium/");
		if (!mediumThumbnailDIr.exists()) {
			mediumThumbnailDIr.mkdirs();
		}
		File smallThumbnailDir = new File(cacheDIr.getAbsolutePath() + "/thumbnails/small/");
		if (!smallThumbnailDir.exists()) {
			smallThumbnailDir.mkdirs();
		}

		File saveDIr = new File(JamUtils.getSavedFilesPathForUser(user));
		if (!saveDIr.exists()) {
			saveDIr.mkdirs();
		}

		// Set last, once the cache, thumbnail and saved-files folders exist.
		actualUser = user;

	}

	protected void handleAuthenticationFailed() {
		isAuthenticatedWithServer = false;

	}

	/**
	 * Realize a disconnection in this application
	 * 
	 * @param wipeuserData
	 *            if true : delete user data
	 */
	private void disconnectInApp(boolean wipeuserData) {
		// The wipe policy forces a wipe even when the caller asked for none. Either branch clears
		// the whole preference file but the server address.
		final boolean wipeUserData = wipeuserData ||
				com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager.getInstance(context).isPolicyEnable(
						"POLICY_FORCE_WIPE_ON_DISCONNECT");
		if (wipeUserData) {
			cleanUserData(getActualUser());
		} else {
			// clean preferences
			SharedPreferences appPref = getOperationServicePreferences();
			SharedPreferences.Editor prefEdit = appPref.edit();
			keepServer(prefEdit.clear());
			prefEdit.commit();
		}
		// Policies are reset only after the wipe decision above, because that decision reads them;
		// resetting first would skip a forced wipe.
		com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager.getInstance(context).resetPolicies();
		actualUser = null;
	}

	/**
	 * Asynchronously clean all data of actual user.
	 */
	private void cleanUserData(final User user) {
		// clean application data
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// user is a parameter because disconnectInApp nulls actualUser right after this
				// call, while the task runs later.
				File syncFolder = new File(JamUtils.getSyncPathForUser(user));
				if (syncFolder.exists()) {
					AndroidUtils.deleteDir(syncFolder);
				}
				// Database cleanup failures are swallowed so that the cache and app data folders
				// below are still deleted.
				try { // Do not crash if this fail
					DAOFactory.getItemDAO().deleteAllItems();
					DAOFactory.getSharingDAO().deleteAll();
					DAOFactory.getContactDAO().deleteContactsForUser(user,
							Configuration.AddressbookEntryType.PRIVATE_CONTACT);
					DAOFactory.getContactDAO().deleteContactsForUser(user, Configuration.AddressbookEntryType.GROUP);
					DAOFactory.getStorageInformationDAO().delete(null);
					DAOFactory.getUserDAO().delete(user);
				} catch (RuntimeException e) {
					// NOP
				} catch (Exception e) {
					// NOP
				}
				File cacheFolder = new File(JamUtils.getCachePathForUser(user));
				if (cacheFolder.exists()) {
					AndroidUtils.deleteDir(cacheFolder);
				}
				// get app data directory and delete it
				File savedFilesFolder = new File(JamUtils.getAppDataPathForUser(user));
				if (savedFilesFolder.exists()) {
					AndroidUtils.deleteDir(savedFilesFolder);
				}
				return null;

			}
		}.execute();
		// clean preferences
		SharedPreferences appPref = getOperationServicePreferences();
		// The preferences are cleared on the calling thread right after the task starts, without
		// waiting for the folder and database deletion to finish.
		SharedPreferences.Editor prefEdit = appPref.edit();
		keepServer(prefEdit.clear());
		prefEdit.commit();
	}

	/**
	 * The disconnect request queued before the preferences are cleared reads the host and scheme
	 * from them when it runs.
	 */
	private void keepServer(SharedPreferences.Editor prefEdit) {
		// Editor.clear is applied before the puts at commit time, whatever the call order, so
		// these two values survive the clear they are chained with.
		prefEdit.putString(Configuration.PREF_HOST_URL, Configuration.getHostUrl(context));
		prefEdit.putBoolean("pref_use_ssl", useSLL());
	}

	/**
	 * Uses the same branches as tryReconnectWithServer, but the authentication runs on the calling
	 * thread and its outcome is only a yes or no. The credentials are not stored again, actualUser
	 * is not set and the server flag stays as it was; any exception counts as failure.
	 */
	private boolean tryReconnectSynchronous() {
		boolean serverConnectionSucced = false;
		boolean wipeUserData = SecurityPolicyManager.getInstance(context).isPolicyEnable(
				"POLICY_FORCE_WIPE_ON_DISCONNECT");
		// if reconnection with server option is off, disconnect.
		if (!Configuration.isAutoReconnectEnabled()) {
			disconnect(null, wipeUserData);
		} else if (!isAuthenticatedInApp()) {
			// We're not identified
			disconnect(null, wipeUserData);
		} else if (AndroidUtils.isOnline(context)) {
			// If there's an internet connection we reconnect quietly.
			SharedPreferences appPreferences = getOperationServicePreferences();
			// First reset the time stamp so the subsequent connection
			// operations we
			// can use for other purpose aren't subject to the session timeout
			// policy
			lastRequestTime.set(0);
			// creating authentication operation;
			final Operation authOperation = operationFactory.createAuthenticationOperation(
					appPreferences.getString(PREF_AUTH_LOGIN, ""),
					getCurrentUserPassword(appPreferences),
					appPreferences.getString(PREF_AUTH_WORKSPACE, ""));

			try {
				authOperation.start();
				serverConnectionSucced = true;
			} catch (Exception e) {
				JamLogger.w(this, "Error while reconnecting with server synchronously", e);
			}
		}
		return serverConnectionSucced;
	}

	/**
	 * Compares the PIN with the decrypted stored password, and any decryption error yields false.
	 * TextUtils.equals also treats two nulls as equal.
	 */
	public boolean isPasswordValid(String pin) {
		SharedPreferences appPref = getOperationServicePreferences();
		final String encryptePasswordKey = appPref.getString(PREF_AUTH_PASSWORD, "");
		boolean valid = false;
		try {
			final String password = SecureUtils.decrypt(encryptePasswordKey);
			valid = TextUtils.equals(pin, password);
		} catch (Exception ignored) {
		}
		return valid;
	}

	/**
	 * Returns null when no password is stored or decryption fails, and callers pass that null on
	 * as the password of the authentication request.
	 */
	private String getCurrentUserPassword(SharedPreferences appPreferences) {
		String password = null;
		final String encrytedPassword = appPreferences.getString(PREF_AUTH_PASSWORD, "");
		if (!TextUtils.isEmpty(encrytedPassword)) {
			try {
				password = SecureUtils.decrypt(encrytedPassword);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
		return password;
	}

	/**
	 * If encryption throws, nothing is put, so the editor keeps any previously stored password.
	 */
	private void storeUserPassword(SharedPreferences.Editor prefEdit, String password) {
		String encryptedPassword = null;
		try {
			encryptedPassword = SecureUtils.encrypt(password);
			prefEdit.putString(PREF_AUTH_PASSWORD, encryptedPassword);
		} catch (Exception e) {
			Log.w(TAG, e);
		}

	}

	/**
	 * A single private preference file holds all the credentials. It is cleared on disconnect but
	 * for the server address, so anything else stored in it is wiped too.
	 */
	private SharedPreferences getOperationServicePreferences() {
		return context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
	}
}
