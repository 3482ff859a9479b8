/*
 * Abstract base dialog fragment that carries out item actions for its subclasses: enabling sync,
 * sharing, opening in another app, downloading, saving locally, deleting, renaming, locking and
 * modifying a form. Download, save-locally, delete, rename, lock, unlock and modify keep the
 * Operation returned by OperationServiceV2 in runningOperation, and their listeners set it back to
 * null when they end. A new tracked action, onStop or a dialog's cancel button can therefore
 * cancel the latest one. Opening a file copies a clear version into an outbox file and hands that
 * copy to an ACTION_VIEW intent, downloading it first when no valid local copy exists. The
 * activity captured in onAttach is used throughout, so no action may run before the fragment is
 * attached.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationResultListener;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.CreateFnacShareByLinkActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.CreateShareByFolderActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.CreateShareByLinkActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.CreateShareByMailActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.OpenAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

abstract public class ItemActionsFragment extends SherlockDialogFragment {

	/**
	 * Progress dialog of the save-locally queue; it is non-null only while a queue runs and is
	 * shared by all its items' callbacks.
	 */
	private ProgressDialog dlProgressDialog;
	/**
	 * The single tracked operation; each tracked action overwrites it, so only the most recent one
	 * can be cancelled from here.
	 */
	private Operation runningOperation;
	/**
	 * Save-locally queue; items are read by index and never removed while saving, so its size
	 * stays the total count.
	 */
	private List<Item> itemsToDl = new LinkedList<Item>();
	/**
	 * Index of the next item to save; it is set to -1 when the queue is cancelled.
	 */
	private int currentItemDl;
	/**
	 * Kept from onAttach and used in place of getActivity() by most actions; it is null until the
	 * fragment is attached.
	 */
	private Activity activity;
	protected static final String TAG = "ItemActionFragment";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onStop() {
		super.onStop();
		// cancel() leads to the cancel listener set in saveItemsLocally, which also clears the
		// queue and the keep-screen-on flag.
		if (dlProgressDialog != null) {
			dlProgressDialog.cancel();
			dlProgressDialog = null;
		}
		if (runningOperation != null) {
			OperationServiceV2.getInstance().cancelOperation(runningOperation);
			runningOperation = null;
		}
	}

	/**
	 * Hooks the subclass implements; each is called only after the matching action succeeds, never
	 * on failure.
	 */
	abstract void notifyItemsStateChanged();

	abstract void onRenameItemFinished(Item item);

	abstract void onModifyItemFormFinished(String remoteForm, Item item);

	abstract void onDeleteItemsFinished(Item[] items);

	abstract void onLockItemsFinished(Item[] items);

	abstract void onUnlockItemsFinished(Item[] items);

	//*****************************  Items Actions	*****************************

	protected void synchronizeItems(final Item[] items) {
		// Enables sync for each item in the background and collects the ones refused with
		// ItemInSyncTemporaryDisabledException, so one refusal does not stop the rest.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog;
			// Filled in doInBackground and read in onPostExecute; AsyncTask runs these in that
			// order.
			List<Item> failedItems = new ArrayList<Item>();

			@Override
			protected void onPreExecute() {
				progressDialog = UiUtils.showLoadingDialog(activity);
			}

			@Override
			protected Void doInBackground(Void... nothing) {
				for (Item item : items) {
					try {
						ItemCacheService.getInstance().enabledSync(item, true);
					} catch (ItemCacheService.ItemInSyncTemporaryDisabledException e) {
						Log.w(TAG, e);
						failedItems.add(item);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Called whether or not some items failed, since the others may have changed
				// state.
				notifyItemsStateChanged();
				progressDialog.dismiss();
				if(!failedItems.isEmpty()) {
					StringBuilder sb = new StringBuilder(getString(R.string.CANT_ENABLED_SYNC_ON));
					for (Item item : failedItems) {
						sb.append(item.getName());
						sb.append(", ");
					}
					// Drops the trailing ", " left by the loop, e.g. "a.txt, b.txt, " becomes
					// "a.txt, b.txt"; the list is non-empty here, so those two characters are
					// there.
					sb.setLength(sb.length() - 2);
					sb.append(".\n\n");
					sb.append(getString(R.string.CHECK_FOLDERS_NOT_IN_TEMP_DISABLED));
					UiUtils.showAlertDialog(activity, sb.toString());
				} else {
					UiUtils.showToast(activity, getActivity().getString(R.string.MARK_TO_SYNC_OK), true);
				}
			}
		}.execute((Void) null);
	}

	protected void shareItemByFolder(Item item) {
		// Without share permission nothing is started and only an alert is shown.
		if (!item.hasSharePermission()) {
			UiUtils.showAlertDialog(activity, getActivity().getString(R.string.PERMISSION_DENIED_TO_SHARE));
			return;
		}
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag("shareByFolder");
		if (prev != null) {
			ft.remove(prev);
		}

		Intent intent = new Intent(activity, CreateShareByFolderActivity.class);
		// The item travels as a Serializable extra under "folderToShare", the key the receiving
		// activity must read.
		intent.putExtra("folderToShare", (Serializable) item);
		startActivity(intent);
	}

	protected void shareItemsByMail(Item[] items) {
		// One item without share permission aborts the whole action, and none of the items is
		// shared.
		for (Item item : items) {
			if (!item.hasSharePermission()) {
				UiUtils.showAlertDialog(activity, getActivity().getString(R.string.PERMISSION_DENIED_TO_SHARE));
				return;
			}
		}

		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag("shareByMail");
		if (prev != null) {
			ft.remove(prev);
		}

		Intent intent = new Intent(activity, CreateShareByMailActivity.class);
		// An ArrayList is Serializable, so putExtra stores the copied items under "itemsToShare".
		ArrayList<Item> list = new ArrayList<Item>(items.length);
		Collections.addAll(list, items);
		intent.putExtra("itemsToShare", list);
		startActivity(intent);
	}

	protected void shareItemsByLink(Item[] items) {
		for (Item item : items) {
			if (!item.hasSharePermission()) {
				UiUtils.showAlertDialog(activity, getActivity().getString(R.string.PERMISSION_DENIED_TO_SHARE));
				return;
			}
		}
		// The pack flag from Configuration picks which link-sharing activity opens; both get the
		// same "itemsToShare" extra.
		if (Configuration.isPackFnac()) {
			Intent intent = new Intent(activity, CreateFnacShareByLinkActivity.class);
			ArrayList<Item> list = new ArrayList<Item>(items.length);
			Collections.addAll(list, items);
			intent.putExtra("itemsToShare", list);
			startActivity(intent);

		} else {
			Intent intent = new Intent(activity, CreateShareByLinkActivity.class);
			ArrayList<Item> list = new ArrayList<Item>(items.length);
			Collections.addAll(list, items);
			intent.putExtra("itemsToShare", list);
			startActivity(intent);
		}
	}

	protected void openItem(final Item item) {
		// Storage is checked first because every path below reads or writes a local file.
		if (!AndroidUtils.isExternalStorageAvailable()) {
			Toast.makeText(activity, R.string.STORAGE_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
			return;
		}
		File destFile = JamStorageManager.getInstance().getLocalFileForItem(item);
		final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		// Lowercased because Android matches MIME types in intent filters case-sensitively.
		viewIntent.setDataAndType(Uri.fromFile(destFile), item.getContentType().toLowerCase());
		viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// Viewers are looked up before any download or copy, so a missing viewer is reported
		// without fetching the file.
		final List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.isEmpty()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.IMPOSSIBLE_ACTION);
			builder.setMessage(R.string.NO_APP_TO_VIEW);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNeutralButton(R.string.SEARCH, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Searches by the text after the last dot, e.g. "report.pdf" gives "pdf"; with
					// no dot lastIndexOf is -1 and the whole name is used.
					String name = item.getName();
					String ext = name.substring(name.lastIndexOf('.') + 1);
					// Only a name ending in a dot, e.g. "file.", leaves this empty; then the
					// content type's subtype is used, e.g. "application/pdf" gives "pdf".
					if (TextUtils.isEmpty(ext)) {
						name = item.getContentType();
						ext = name.substring(name.lastIndexOf('/') + 1);
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=" + ext));
					activity.startActivity(intent);
				}

			});
			builder.show();
			return;
		}

		// A synced item whose cached copy is not valid is downloaded to the download destination,
		// not to the cached path, and then viewed.
		if (item.isSyncedItem()) {
			if (!JamUtils.isLocalFileValid(item, destFile)) {
				destFile = JamStorageManager.getInstance().getDownloadDestinationForItem(item);
				downloadItem(item, destFile, viewIntent);
			} else {
				// Copy the clear synced file to the outbox in background
				new AsyncTask<File, Void, File>() {
					private ProgressDialog dialog;

					@Override
					protected void onPreExecute() {
						dialog = UiUtils.showLoadingDialog(activity);
					}

					@Override
					protected File doInBackground(File... params) {
						// The clear version of the synced file is copied to the outbox, and the
						// viewer gets only that copy.
						File syncedFile = params[0];
						File dest = JamStorageManager.getInstance().ensureClearFile(syncedFile);
						File outbox = JamUtils.getOutboxFileForItem(item);

						try {
							AndroidUtils.copyFile(dest, outbox);
						} catch (IOException e) {
							Log.w(TAG, e);
							return null;
						}
						// null is returned when the copy threw, so the viewer is not started.
						return outbox;
					}

					@Override
					protected void onPostExecute(File result) {
						// Dismissed before the branch so the loading dialog closes on both the
						// failure and success paths.
						dialog.dismiss();
						if (result == null) {
							showDownloadFailed(item);
							return;
						}
						warnOutbox();

						// Builds a fresh intent with the same type and flags as the outer one,
						// pointing at the outbox copy.
						final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.setDataAndType(Uri.fromFile(result), item.getContentType().toLowerCase());
						viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(viewIntent);
					}
				}.execute(destFile);
			}
		} else if (item.isSavedItem() || JamUtils.isLocalFileValid(item, destFile)) {
			// Unlike the synced branch, this copy runs on the calling thread.
			destFile = JamStorageManager.getInstance().ensureClearFile(destFile);
			File outbox = JamUtils.getOutboxFileForItem(item);
			try {
				AndroidUtils.copyFile(destFile, outbox);
			} catch (IOException e) {
				Log.w(TAG, e);
				showDownloadFailed(item);
				return;
			}
			warnOutbox();

			// Replaces the URI that pointed at the local file with the outbox copy before starting
			// the viewer.
			viewIntent.setDataAndType(Uri.fromFile(outbox), item.getContentType().toLowerCase());
			activity.startActivity(viewIntent);
		} else {
			// No saved or valid local copy: the file is downloaded to destFile and then viewed.
			downloadItem(item, destFile, viewIntent);
		}
	}

	private void showDownloadFailed(Item item) {
		// Also used when an outbox copy or a queued save fails, not only when a download fails.
		Toast.makeText(activity, getString(R.string.DOWNLOAD_FAILED) + " : " + item.getName(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Downloads one file with a cancellable horizontal progress dialog and, when viewIntent is not
	 * null, opens the result through the outbox. The tracked operation is cancelled first, even
	 * when the device then turns out to be offline.
	 */
	private void downloadItem(final Item item, final File destFile, final Intent viewIntent) {
		cancelRunningOperation();
		if (!AndroidUtils.isOnline(activity)) {
			UiUtils.showAlertDialog(activity, getString(R.string.CANT_DOWNLOAD_FILE_NO_NET));
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.DOWNLOADING));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// Max and progress here are in KB, as in saveItemsLocally, so a large file fits in an int.
		progressDialog.setMax((int) (item.getSize() / 1024L));
		progressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancels the tracked download; the listeners then reset runningOperation.
					if (runningOperation != null) {
						OperationServiceV2.getInstance().cancelOperation(runningOperation);
						dialog.dismiss();
					}
				}
			}
		);
		progressDialog.show();

		runningOperation = OperationServiceV2.getInstance().downloadItem(item, destFile, new BaseOperationResultListener<File>(activity) {
			@Override
			public void operationFinished(Operation op, File res) {
				super.operationFinished(op, res);
				runningOperation = null;
				progressDialog.dismiss();
				// A null intent means download only, with no viewer started.
				if (viewIntent != null) {
					// res is the downloaded file; its clear version is what gets copied to the
					// outbox.
					File clearFile = JamStorageManager.getInstance().ensureClearFile(res);
					File outbox = JamUtils.getOutboxFileForItem(item);
					try {
						AndroidUtils.copyFile(clearFile, outbox);
						warnOutbox();
						viewIntent.setDataAndType(Uri.fromFile(outbox), item.getContentType().toLowerCase());
						activity.startActivity(viewIntent);
					} catch (IOException e) {
						Log.w(TAG, e);
						showDownloadFailed(item);
					}
				}
			}

			@Override
			public void operationFailed(Operation op, OperationException exc) {
				super.operationFailed(op, exc);
				runningOperation = null;
				progressDialog.dismiss();
			}

			@Override
			public void operationPostProgress(Operation op, Long progress) {
				super.operationPostProgress(op, progress);
				// Bytes to KB to match the max, e.g. 2,621,440 bytes shows 2560 of 5120 for a
				// 5,242,880-byte file.
				progressDialog.setProgress((int) (progress / 1024L));
			}

		});
	}

	/**
	 * Nulling the field lets the later null checks in onStop and the cancel buttons see that
	 * nothing is tracked.
	 */
	private void cancelRunningOperation() {
		if ( runningOperation != null ) {
			OperationServiceV2.getInstance().cancelOperation(runningOperation);
			runningOperation = null;
		}
	}

	/**
	 * Saves the items one after another under one cancellable dialog; items must be non-empty,
	 * because the first get(0) throws on an empty queue. getView() must be non-null, so the
	 * fragment needs a view.
	 */
	protected void saveItemsLocally(final Item[] items) {
		// Keep the screen on while the items are being saved
		this.getView().setKeepScreenOn(true);

		dlProgressDialog = new ProgressDialog(activity);
		dlProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlProgressDialog.setTitle(R.string.app_name);
		dlProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// cancel() rather than dismiss() so the OnCancelListener runs and resets the
					// queue.
					dlProgressDialog.cancel();
				}
			}
		);
		dlProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The empty list and -1 index make processNextOrFinish stop instead of starting
				// another item.
				itemsToDl.clear();
				currentItemDl = -1;
				cancelRunningOperation();
				dialog.dismiss();
				ItemActionsFragment.this.getView().setKeepScreenOn(false);
			}
		});
		dlProgressDialog.show();
		// The queue is filled after the dialog is shown and starts at index 0.
		Collections.addAll(itemsToDl, items);
		currentItemDl = 0;
		saveNexItemInQueue();
	}

	/**
	 * Takes the item at the current index and then advances it, so the title shows its 1-based
	 * position, e.g. "2/5" for the second of five. Each item's finish or failure calls
	 * processNextOrFinish, which starts the next save, so only one save runs at a time.
	 */
	private void saveNexItemInQueue() {
		final Item item = itemsToDl.get(currentItemDl++);
		runningOperation = OperationServiceV2.getInstance().saveItemLocally(item, new OperationResultListener<Item>() {
			@Override
			public void operationStart(Operation op) {
				dlProgressDialog.setTitle(getActivity().getString(R.string.SAVING_FILE)
						+ item.getName() + " (" + JamUtils.sizeToString(item.getSize(), activity) + ") - "
						+ currentItemDl + "/" + itemsToDl.size());
				dlProgressDialog.setMax((int) (item.getSize() / 1024L));
				dlProgressDialog.setProgress(0);
			}

			@Override
			public void operationPostProgress(Operation op, Long progress) {
				dlProgressDialog.setProgress((int) (progress / 1024L));
			}

			@Override
			public void operationFinished(Operation op, Item item) {
				runningOperation = null;
				processNextOrFinish();
			}

			private void processNextOrFinish() {
				// Stops when a cancel emptied the queue or the last item is done, e.g. with 3
				// items the index is 3 after the third.
				if (itemsToDl.size() == 0 || currentItemDl == itemsToDl.size()) {
					// Going through cancel() runs the same cancel listener, so the keep-screen-on
					// flag is also turned off after a normal finish.
					dlProgressDialog.cancel();
					dlProgressDialog = null;
				} else {
					saveNexItemInQueue();
				}
			}

			@Override
			public void operationCanceled(Operation op) {
				// The dialog may already be cleared when this arrives, so the reset happens only
				// once.
				if (dlProgressDialog != null) {
					// dismiss() does not run the OnCancelListener, which could cancel a newer
					// tracked operation, so the queue and keep-screen-on flag are reset here.
					itemsToDl.clear();
					currentItemDl = -1;
					ItemActionsFragment.this.getView().setKeepScreenOn(false);
					dlProgressDialog.dismiss();
					dlProgressDialog = null;
				}
			}

			@Override
			public void operationFailed(Operation op, OperationException exc) {
				// A failed item is reported and skipped, and the queue goes on with the next one.
				runningOperation = null;
				showDownloadFailed(item);
				processNextOrFinish();
			}
		});
	}

	/**
	 * Checks that the summed sizes fit in available storage, e.g. two 300 MB items need 600 MB
	 * free, and then starts a background download for each item into the public Downloads folder.
	 * These downloads are not kept in runningOperation, so onStop does not cancel them.
	 */
	protected void downloadItemsOnDisk(Item[] items) {
		long totalSize = 0;
		for (Item item : items) {
			totalSize += item.getSize();
		}
		if (totalSize > AndroidUtils.getAvailableStorageSpace()) {
			Toast.makeText(activity, R.string.NOT_ENOUGHT_SPACE_ON_PHONE, Toast.LENGTH_SHORT).show();
		} else {
			File destDirStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			destDirStr.mkdirs();
			for (Item item : items) {
				File destFile = getFileInDirectory(destDirStr, item.getName());
				if (destFile == null) {
					Log.w(TAG, "Skipping download of item with invalid name: " + item.getName());
					continue;
				}
				OperationServiceV2.getInstance().downloadItemInBackground(item, destFile);
			}
			// Shown even when some items were skipped for their names.
			Toast.makeText(activity, R.string.FILES_WILL_DOWNLOAD_IN_FOLDER, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Resolves name inside dir and returns null if the canonical path falls outside it, e.g.
	 * "../x" or "" (which resolves to dir itself). The appended separator stops a sibling such as
	 * "Downloads2" from matching the prefix "Downloads". A null name or an IOException also gives
	 * null.
	 */
	private static File getFileInDirectory(File dir, String name) {
		if (name == null) {
			return null;
		}
		File file = new File(dir, name);
		try {
			String basePath = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		return null;
	}

	protected void deleteItems(final Item[] items) {
		// The first item without delete permission stops everything, with an alert naming that
		// item.
		for (Item item : items) {
			if (!item.hasDeletePermission()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.PERMISSION_DENIED_TO_DELETE_ELEMENT) + item.getName());
				builder.setTitle(R.string.app_name);
				builder.show();
				return;
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// One item is named in the message; several are counted instead.
		if (items.length == 1) {
			builder.setMessage(String.format(activity.getString(R.string.CONFIRM_SINGLE_DELETE), items[0].getName()));
		} else {
			builder.setMessage(String.format(activity.getString(R.string.CONFIRM_MULTIPLE_DELETE), items.length));
		}
		builder.setTitle(R.string.DELETE);
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				executeDelete(items);
			}
		});
		builder.show();
	}

	/**
	 * Deletes all items in one tracked operation; on failure the dialog closes and the hook is not
	 * called.
	 */
	private void executeDelete(final Item[] items) {
		cancelRunningOperation();
		final AlertDialog alertDialog = UiUtils.showLoadingDialog(activity, activity.getString(R.string.DELETING));
		this.runningOperation = OperationServiceV2.getInstance().deleteItem(Arrays.asList(items), new BaseOperationResultListener<List<Item>>(activity) {
			@Override
			public void operationFinished(Operation op, List<Item> res) {
				super.operationFinished(op, res);
				runningOperation = null;
				alertDialog.dismiss();
				onDeleteItemsFinished(items);
			}

			@Override
			public void operationFailed(Operation op, OperationException exc) {
				super.operationFailed(op, exc);
				runningOperation = null;
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Deletes the local copies after confirmation, with no permission check or network, and
	 * reports through the same hook as the remote delete.
	 */
	protected void deleteLocalItems(final Item[] items) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (items.length == 1) {
			builder.setMessage(String.format(getString(R.string.CONFIRM_SINGLE_DELETE), items[0].getName()));
		} else {
			builder.setMessage(String.format(getString(R.string.CONFIRM_MULTIPLE_DELETE), items.length));
		}
		builder.setTitle(R.string.DELETE);
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (Item item : items) {
					JamUtils.deleteItem(item);
				}
				onDeleteItemsFinished(items);
			}
		});
		builder.show();
	}

	protected void rename(final Item item) {
		// A saved item is renamed only on the device, so it needs no modify permission.
		if (!item.isSavedItem() && !item.hasModifyPermission()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.PERMISSION_DENIED_TO_MODIFIED_ITEM);
			builder.setTitle(R.string.app_name);
			builder.show();
		} else {
			showRenameDialog(item, item.getName());
		}
	}

	/**
	 * Shows an editable name field. The stay-open flag keeps the dialog up when OK is pressed with
	 * a rejected name, and it is cleared before each deliberate dismiss. defaultName lets a failed
	 * rename reopen the dialog with the rejected name.
	 */
	private void showRenameDialog(final Item item, String defaultName) {
		final OpenAlertDialog alertDialog = new OpenAlertDialog(activity);
		alertDialog.setTitle(activity.getString(R.string.RENAME) + " " + item.getName());
		alertDialog.setStayOpen(true);
		final EditText fieldRename = new EditText(activity);
		fieldRename.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                       ViewGroup.LayoutParams.WRAP_CONTENT));
		fieldRename.setSingleLine(true);
		fieldRename.setText(defaultName);
		fieldRename.selectAll();
		fieldRename.setImeOptions(EditorInfo.IME_ACTION_DONE);
		fieldRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, not only Done, presses OK; returning false leaves the default
				// handling in place.
				alertDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
				return false;
			}
		});

		alertDialog.setView(fieldRename);
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.setStayOpen(false);
				alertDialog.dismiss();
			}
		});
		alertDialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String newName = fieldRename.getText().toString();
				if (TextUtils.isEmpty(newName)) {
					UiUtils.showToast(activity, activity.getString(R.string.ITEM_NAME_EMPTY));
				} else {
					// A saved item with the new name already exists
					if (item.isSavedItem()) {
						// The new name is checked against a sibling in the saved file's own
						// folder.
						final File newPath = new File(JamUtils.getSavedFileForItem(item).getParentFile(), newName);
						if (newPath.exists()) {
							Toast.makeText(activity, R.string.ITEM_NAME_ALREADY_EXISTS, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// For a remote item the dialog closes at once; a name clash reported by the
					// server reopens it from executeRename.
					executeRename(item, newName);
					alertDialog.setStayOpen(false);
					alertDialog.dismiss();
				}
			}
		});
		alertDialog.show();
	}

	private void executeRename(final Item item, final String newName) {
		// A saved file is renamed on the device only; the server does not know it.
		if (item.isSavedItem()) {
			JamUtils.renameItem(item, newName);
			onRenameItemFinished(item);
			return;
		}
		cancelRunningOperation();
		final ProgressDialog runningDialog = UiUtils.showLoadingDialog(activity, activity.getString(R.string.RUNNING_OPERATION));
		// The loading dialog is given to the base listener; it is also dismissed explicitly on
		// every failure path below.
		runningOperation = OperationServiceV2.getInstance().renameItem(item, newName,
			new BaseOperationResultListener<Item>(activity, runningDialog) {
				@Override
				public void operationFinished(Operation op, Item result) {
					super.operationFinished(op, result);
					runningOperation = null;
					onRenameItemFinished(item);
				}

				@Override
				public void operationFailed(final Operation op, final OperationException exc) {
					// For the server code "500" the invalid-name toast replaces the base failure
					// handling.
					if("500".equals(exc.getJamCode())) {
						UiUtils.showToast(activity, activity.getString(R.string.ITEM_NAME_INVALID));
					} else {
						super.operationFailed(op, exc);
					}
					runningOperation = null;
					// Reopens the rename dialog filled with the rejected name so the user can edit
					// it.
					if (exc.getCode() == OperationException.ITEM_FILE_NAME_ALREADY_EXIST_REASON) {
						showRenameDialog(item, newName);
					}
					runningDialog.dismiss();
				}
			});
	}

	/**
	 * Toggles each item: locked ones are unlocked and the rest are locked, e.g. [A locked, B, C]
	 * unlocks [A] and locks [B, C]. When both groups exist, runningOperation keeps only the lock
	 * operation, which starts second.
	 */
	protected void lockUnlockItems(Item[] items) {
		cancelRunningOperation();
		if (!AndroidUtils.isOnline(activity)) {
			UiUtils.showAlertDialog(activity, getString(R.string.NO_INTERNET_ACCESS));
			return;
		}

		LinkedList<Item> locked = new LinkedList<Item>();
		LinkedList<Item> unlocked = new LinkedList<Item>();

		for (Item item : items) {
			if (item.isLocked()) {
				locked.add(item);
			} else {
				unlocked.add(item);
			}
		}

		if (locked.size() > 0) {
			unlockItems(locked.toArray(new Item[locked.size()]));
		}
		if (unlocked.size() > 0) {
			lockItems(unlocked.toArray(new Item[unlocked.size()]));
		}
	}

	/**
	 * Does not cancel an earlier tracked operation itself; lockUnlockItems does that before
	 * calling it.
	 */
	protected void lockItems(final Item[] items) {
		ProgressDialog runningDialog = UiUtils.showLoadingDialog(activity, activity.getString(R.string.RUNNING_OPERATION));
		runningOperation = OperationServiceV2.getInstance().lockItems(Arrays.asList(items), new BaseOperationResultListener<List<Item>>(activity, runningDialog) {
			@Override
			public void operationFinished(Operation op, List<Item> item) {
				super.operationFinished(op, item);
				runningOperation = null;
				onLockItemsFinished(items);
			}

			@Override
			public void operationFailed(Operation op, OperationException exc) {
				super.operationFailed(op, exc);
				runningOperation = null;
			}
		});
	}

	/**
	 * The counterpart of lockItems; its success hook is onUnlockItemsFinished.
	 */
	protected void unlockItems(final Item[] items) {
		ProgressDialog runningDialog = UiUtils.showLoadingDialog(activity, activity.getString(R.string.RUNNING_OPERATION));
		runningOperation = OperationServiceV2.getInstance().unlockItems(Arrays.asList(items), new BaseOperationResultListener<List<Item>>(activity, runningDialog) {
			@Override
			public void operationFinished(Operation op, List<Item> item) {
				super.operationFinished(op, item);
				runningOperation = null;
				onUnlockItemsFinished(items);
			}

			@Override
			public void operationFailed(Operation op, OperationException exc) {
				super.operationFailed(op, exc);
				runningOperation = null;
			}
		});
	}

	/**
	 * Fetches the item's remote form; offline it stops with an alert before any dialog is shown.
	 */
	protected void modifyItem(final Item item) {
		cancelRunningOperation();
		if (!AndroidUtils.isOnline(activity)) {
			UiUtils.showAlertDialog(activity, getString(R.string.CANT_DOWNLOAD_FILE_NO_NET));
			return;
		}
		ProgressDialog runningDialog = UiUtils.showLoadingDialog(activity, activity.getString(R.string.RUNNING_OPERATION));
		runningOperation = OperationServiceV2.getInstance().modifyItemForm(item, new BaseOperationResultListener<String>(activity, runningDialog) {
			@Override
			public void operationFinished(Operation op, String remoteForm) {
				super.operationFinished(op, remoteForm);
				runningOperation = null;
				// A null form counts as a failure to modify, and the hook is not called.
				if (remoteForm != null) {
					onModifyItemFormFinished(remoteForm, item);
				} else {
					UiUtils.showAlertDialog(activity, activity.getString(R.string.UNABLE_TO_MODIFY));
				}
			}

			@Override
			public void operationFailed(Operation op, OperationException exc) {
				super.operationFailed(op, exc);
				runningOperation = null;
			}
		});
	}

	public boolean isCacheDisabled() {
		// True when the security policy of that name is enabled.
		return SecurityPolicyManager.getInstance(activity).isPolicyEnable("POLICY_NO_CACHE");
	}

	public boolean isThirdAppDisabled() {
		return SecurityPolicyManager.getInstance(activity).isPolicyEnable("POLICY_NO_THIRD_APP");
	}

	/**
	 * Called after each outbox copy; the warning appears only when storage encryption is on.
	 */
	private void warnOutbox() {
		if (JamStorageManager.getInstance().isEncryptionEnabled()) {
			Toast.makeText(activity, R.string.WARNING_OUTBOX, Toast.LENGTH_LONG).show();
		}
	}
}
