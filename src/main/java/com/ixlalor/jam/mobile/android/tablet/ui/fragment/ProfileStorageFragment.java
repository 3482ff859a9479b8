/*
 * Shows the current user's online quota and local storage use, and lets the user delete the
 * saved-files folder. Each onStart refreshes both views. Online figures are first filled from the
 * cached StorageInformation and then replaced when the OperationServiceV2 request finishes. Local
 * figures come from two DownloadsSizeTask runs that walk the saved-files and sync folders in the
 * background, plus the device totals from AndroidUtils. The fields holding the request and the
 * tasks let each refresh cancel the previous work, and the clean button confirms, deletes the
 * folder in DeleteDirTask and then reloads the local sizes.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.StorageInformation;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;

import java.io.File;

public class ProfileStorageFragment extends SherlockFragment {
    private TextView txtViewOnlineTotal;
    private TextView txtViewOnlineAvailable;
    private TextView txtViewOnlineUsed;
    private TextView txtViewLocalTotal;
    private TextView txtViewLocalAvailable;
    private TextView txtViewLocalUsed;
    private TextView txtViewSyncUsed;

    /**
     * One task per folder, kept so the next load can cancel it before starting new ones.
     */
    private DownloadsSizeTask savedSizeTask;
    private DownloadsSizeTask syncSizeTask;

    /**
     * The pending server request, or null; both listener outcomes and cancelRunningOperation reset
     * it.
     */
    private Operation runningOperation;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.profile_storage, container, false);

        // TextViews
        txtViewOnlineTotal = (TextView) rootView.findViewById(R.id.txtViewOnlineTotal);
        txtViewOnlineAvailable = (TextView) rootView.findViewById(R.id.txtViewOnlineAvailable);
        txtViewOnlineUsed = (TextView) rootView.findViewById(R.id.txtViewOnlineUsed);
        txtViewLocalTotal = (TextView) rootView.findViewById(R.id.txtViewLocalTotal);
        txtViewLocalAvailable = (TextView) rootView.findViewById(R.id.txtViewLocalAvailable);
        txtViewLocalUsed = (TextView) rootView.findViewById(R.id.txtViewLocalUsed);
        txtViewSyncUsed = (TextView) rootView.findViewById(R.id.txtViewSyncUsed);

        // Clean saved files button
        rootView.findViewById(R.id.btnCleanSavedFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.DELETE_ALL_SAVED_FILES);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user is looked up when OK is pressed, so the folder deleted is the
                        // one of whoever is signed in at that moment.
                        User user = OperationServiceV2.getInstance().getActualUser();
                        final File file = new File(JamUtils.getSavedFilesPathForUser(user));
                        new DeleteDirTask().execute(file);
                    }
                });
                // A null listener means Cancel just closes the dialog.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
            }
        });

        // When this configuration flag is set, the sync-size row is hidden; its size task still
        // runs and fills the hidden view.
        if (Configuration.isPackFnac()) {
            txtViewSyncUsed.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the figures are recomputed on
        // every return.
        loadOnlineInfos();
        loadLocalInfos();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the server request is cancelled here; the folder-size tasks are stopped only when a
        // new load begins.
        cancelRunningOperation();
    }

    private void cancelRunningOperation() {
        if (runningOperation != null) {
            // Nulled so that a second call does nothing.
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
    }

    private void loadOnlineInfos() {
        // Look for any previous operation
        cancelRunningOperation();

        // First fill with infos from cache
        final StorageInformation cachedInfos = DAOFactory.getStorageInformationDAO().get(null);
        fillOnlineInfos(cachedInfos);

        // Then launch request
        runningOperation = OperationServiceV2.getInstance().getStorageInformation(
                new BaseOperationResultListener<StorageInformation>(getActivity()) {

                    @Override
                    public void operationFinished(Operation operation, StorageInformation result) {
                        super.operationFinished(operation, result);

                        // Reset running operation
                        runningOperation = null;

                        // Fill infos
                        fillOnlineInfos(result);
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException operationException) {
                        super.operationFailed(operation, operationException);

                        // Reset running operation
                        runningOperation = null;
                    }
                });
    }

    private void fillOnlineInfos(final StorageInformation infos) {
        // A negative total or available value shows UNLIMITED. For example, a total of -1 shows
        // UNLIMITED, while 0 or more is formatted by sizeToString. Used is always formatted.
        if (infos.getTotal() >= 0) {
            txtViewOnlineTotal.setText(JamUtils.sizeToString(infos.getTotal(), getActivity()));
        } else {
            txtViewOnlineTotal.setText(R.string.UNLIMITED);
        }

        if (infos.getAvailable() >= 0) {
            txtViewOnlineAvailable.setText(JamUtils.sizeToString(infos.getAvailable(), getActivity()));
        } else {
            txtViewOnlineAvailable.setText(R.string.UNLIMITED);
        }
        txtViewOnlineUsed.setText(JamUtils.sizeToString(infos.getUsed(), getActivity()));
    }

    private void loadLocalInfos() {
        // Stop any previous task
        if (savedSizeTask != null) {
            // The walk checks isCancelled before each entry, so a cancelled task stops at the next
            // file. AsyncTask skips onPostExecute for a cancelled task, so a stale total never
            // overwrites the new one.
            savedSizeTask.cancel(true);
        }

        if (syncSizeTask != null) {
            syncSizeTask.cancel(true);
        }

        // Get the path to the saved files for the current user
        final User user = OperationServiceV2.getInstance().getActualUser();
        final File savedPath = new File(JamUtils.getSavedFilesPathForUser(user));

        // Run async task to compute folder size
        savedSizeTask = new DownloadsSizeTask(savedPath, txtViewLocalUsed, getActivity());
        savedSizeTask.execute();

        // Get the path to the sync files for the current user
        final File syncPath = new File(JamUtils.getSyncPathForUser(user));
        // Run async task to compute folder size
        syncSizeTask = new DownloadsSizeTask(syncPath, txtViewSyncUsed, getActivity());
        syncSizeTask.execute();

        // Local storage infos
        txtViewLocalTotal.setText(JamUtils.sizeToString(AndroidUtils.getTotalStorageSpace(), getActivity()));
        txtViewLocalAvailable.setText(JamUtils.sizeToString(AndroidUtils.getAvailableStorageSpace(), getActivity()));

    }

    // Computing of downloads size
    class DownloadsSizeTask extends AsyncTask<Void, Long, Long> {

        final File folder;
        final TextView txtView;
        final Context context;
        /**
         * Accumulates across the recursive walk; each load creates new tasks, so every count
         * starts at 0.
         */
        long size;

        public DownloadsSizeTask(final File folder, final TextView txtView, final Context context) {
            this.folder = folder;
            this.txtView = txtView;
            this.context = context;
            this.size = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The placeholder text stays until onPostExecute writes the total.
            txtView.setText(context.getResources().getString(R.string.COMPUTING));
        }

        @Override
        protected Long doInBackground(final Void... params) {
            computeFolderSize(folder);
            // For example, a folder holding a.txt of 100 bytes and sub/b.bin of 50 bytes returns
            // 150.
            return size;
        }

        @Override
        protected void onPostExecute(final Long result) {
            super.onPostExecute(result);
            txtView.setText(JamUtils.sizeToString(result, context));
        }

        private void computeFolderSize(final File folder) {
            // listFiles returns null for a missing or unreadable folder, which then counts as 0
            // bytes.
            final File[] childs = folder.listFiles();
            if (childs != null) {
                for (final File file : childs) {
                    if (isCancelled()) {
                        return;
                    }
                    if (file.isDirectory()) {
                        computeFolderSize(file);
                    } else {
                        size += file.length();
                    }
                }
            }
        }
    }

    // Delete files async task
    class DeleteDirTask extends AsyncTask<File, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(File... params) {
            for (File file : params) {
                // Each folder passed in is deleted in turn; the clean button passes one.
                AndroidUtils.deleteDir(file);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opens before the background delete starts and is closed in
            // onPostExecute.
            dialog = UiUtils.showLoadingDialog(getActivity(), getString(R.string.DELETING));
        }

        @Override
        protected void onPostExecute(Void result) {
            // Recomputes the local sizes to reflect the deletion, and only then dismisses the
            // progress dialog. A screen left meanwhile recomputes them when it starts again.
            if (getActivity() != null) {
                loadLocalInfos();
            }

            dialog.dismiss();
            dialog = null;
        }
    }
}
