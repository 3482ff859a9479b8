/*
 * Receives files shared from other apps and lets the user choose an online folder to upload them
 * into. Users not authenticated in the app get an alert whose dismissal closes the activity. A
 * share with no resolvable file ends with a toast and RESULT_CANCELED. Otherwise browsing starts
 * at the user's root folder. loadFolder shows the locally cached children first and then fetches
 * fresh content through a single tracked operation. Tapping a folder pushes the current one onto
 * itemHistory, and Back pops it. The upload button queues one background upload per file into the
 * current folder and closes with RESULT_OK.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ItemListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("StringFormatMatches")
public class SendOnlineActivity extends JamActivity implements AdapterView.OnItemClickListener {

    /** Current folder root. */
    private Item actualFolder;

    /** To browse to folders. */
    private LinkedList<Item> itemHistory = new LinkedList<Item>();

    /** Adapter for this activity's {@link ListView}. */
    private ItemListAdapter adapter;

    /**
     * The folder-content fetch in flight, or null. A new load and onDestroy cancel it, and the
     * listener clears it when the fetch finishes or fails.
     */
    private Operation runningOperation;

    /** Progress indicator. */
    private ProgressBar progressBar;

    /** Files to upload. */
    private List<File> filesToUploadList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure the SDK is configured.
        Configuration.checkConfiguration(this);

        // Only non-phone devices get the fixed popup size from the dimension resources; phones
        // keep the default window layout.
        if (!AndroidUtils.isPhoneDevice(getApplicationContext())) {
            final Resources r = getResources();
            // we need to resize the popup
            getWindow().setLayout((int) r.getDimension(R.dimen.popup_import_min_width),
                    (int) r.getDimension(R.dimen.popup_import_min_height));
        }

        getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
        setContentView(R.layout.send_online);

        final ListView listView = (ListView) findViewById(android.R.id.list);

        // only if authenticated in app
        if (!OperationServiceV2.getInstance().isAuthenticatedInApp()) {
            // Both the OK button and cancelling the dialog finish the activity, so no folder is
            // browsed without in-app authentication.
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage(String.format(getString(R.string.NOT_AUTHENTICATE_IN_APP),
                    getString(R.string.app_name)));
            alertBuilder.setTitle(R.string.app_name);
            alertBuilder.setNegativeButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            finish();
                        }
                    });
            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });
            alertBuilder.show();

        } else {
            // Get files to upload.
            retrieveFilesToUpload(getIntent());

            // The list is null when the intent is neither SEND nor SEND_MULTIPLE, or when no
            // stream is present. It is empty when SEND_MULTIPLE URIs were present but none
            // resolved to a file.
            if (filesToUploadList == null || filesToUploadList.size() == 0) {
                Toast.makeText(this, R.string.FILETYPE_NOT_SUPPORTTED, Toast.LENGTH_LONG).show();

                setResult(RESULT_CANCELED);
                finish();
            } else {
                // user should be logged in
                final User user = OperationServiceV2.getInstance().getActualUser();

                // Customize adapter to make user folders active only.
                adapter = new ItemListAdapter(this, R.layout.folder_content_list_item) {
                    // Hides the selection checkbox on every row. On Honeycomb and later it draws
                    // files at 0.7 alpha and folders fully opaque; files still receive clicks, but
                    // onItemClick ignores them.
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        // Remove check box
                        view.findViewById(R.id.cbxItem).setVisibility(View.GONE);

                        // Adjust transparency
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // Folder rows must reset alpha to 1 because row views are recycled;
                            // otherwise a view last used for a file would stay dimmed.
                            if (getItem(position).isFolder()) {
                                view.setAlpha(1);
                            } else {
                                // remove selection
                                view.setAlpha(0.7f);
                            }
                        }
                        return view;
                    }
                };
                listView.setAdapter(adapter);

                // Get progress bar indicator.
                progressBar = (ProgressBar) findViewById(R.id.progressBar);

                // Select first item.
                listView.setSelection(0);

                // Set list view empty.
                listView.setEmptyView(findViewById(android.R.id.empty));

                // Accept mouse clic on ListView.
                listView.setOnItemClickListener(this);

                // Accept taps on upload button.
                findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Uploads go into whatever folder is open when the button is tapped.
                        uploadHere();
                    }
                });

                // Renew root folder.
                loadFolder(user.getRootItem());
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any fetch still running when the activity is destroyed and drops the reference.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
    }

    /**
     * Retriever files to upload
     * 
     * @param intent
     */
    private void retrieveFilesToUpload(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final String action = intent.getAction();
        // For SEND_MULTIPLE each non-null URI is resolved and unresolvable ones are dropped. For
        // example, three URIs with one unresolvable give a two-file list. The list is created
        // before resolving, so it can end up empty.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            final ArrayList<Parcelable> uriList = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A missing stream extra leaves filesToUploadList null.
            if (uriList == null) {
                return;
            }
            filesToUploadList = new ArrayList<File>(uriList.size());
            for (Parcelable uriParcelable : uriList) {
                if (uriParcelable != null) {
                    File file = AndroidUtils.getFileFromUri((Uri) uriParcelable, this);
                    if (file != null) {
                        filesToUploadList.add(file);
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // For a single SEND, the list is created only when the URI resolves to a file;
            // otherwise it stays null.
            Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
            if (uri != null) {
                File file = AndroidUtils.getFileFromUri(uri, this);
                if (file != null) {
                    filesToUploadList = new ArrayList<File>(1);
                    filesToUploadList.add(file);
                }
            }
        }
    }

    /**
     * Loads and displays the content of the folder indicated by item, and fires an
     * {@link Operation} to retrieve its content from the back-end.
     * 
     * @param item
     */
    private void loadFolder(final Item item) {
        // Notify title changed
        actualFolder = item;
        // The title reads the app name, a dash, then the folder name, and follows every navigation
        // step.
        setTitle(getString(R.string.app_name) + " - " + item.getName());

        // Display local cached content of the folder.
        final List<Item> localContent = DAOFactory.getItemDAO().getItemsWithParent(actualFolder,
                true);
        // Cached children appear immediately, before the network fetch starts.
        adapter.clearAndFillWithItems(localContent);

        // Only one fetch is tracked: a fetch for a folder the user has already left is cancelled
        // before the new one starts.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }

        // Fetch new data.
        progressBar.setVisibility(View.VISIBLE);
        runningOperation = OperationServiceV2.getInstance().getFolderContent(actualFolder,
                new BaseOperationResultListener<List<Item>>(SendOnlineActivity.this) {
                    @Override
                    public void operationFinished(final Operation operation, final List<Item> result) {
                        super.operationFinished(operation, result);

                        // Cleared first so a later loadFolder or onDestroy does not try to cancel
                        // an operation that has already finished.
                        runningOperation = null;
                        // The fetched items are applied over the cached ones already shown.
                        adapter.updateWithItems(result);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void operationFailed(final Operation operation,
                            final OperationException operationException) {
                        super.operationFailed(operation, operationException);

                        // On failure the cached content stays visible and only the progress
                        // indicator is hidden.
                        runningOperation = null;
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Upload the file to the actual folder
     */
    private void uploadHere() {
        // The folder permission is checked before connectivity, and each failure shows its own
        // alert and keeps the activity open. Uploads start only when both checks pass.
        if (!JamUtils.canUploadInFolder(actualFolder)) {
            UiUtils.showAlertDialog(this,
                    getString(R.string.CANNOT_IMPORT_IN_THIS_FOLDER));
        } else if (!isInternetReachable()) {
            UiUtils.showAlertDialog(this,
                    getString(R.string.NO_INTERNET_ACCESS));
        } else {
            // Each file is queued separately into the current folder. The activity then closes
            // with RESULT_OK without waiting for the transfers.
            for (File file : filesToUploadList) {
                OperationServiceV2.getInstance().uploadFileInBackground(actualFolder, file);
            }
            UiUtils.showToast(this, getString(R.string.RUNNING_TRANSFERT));

            setResult(RESULT_OK);
            finish();
        }
    }

    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
        final Item item = adapter.getItem(position);

        // Taps on file rows do nothing; only folders are entered.
        if (item.isFolder()) {
            // addFirst with the later poll makes itemHistory a stack. For example, root → A → B
            // leaves [A, root]; Back loads A, then root, and the next Back closes the activity.
            itemHistory.addFirst(actualFolder);
            loadFolder(item);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final boolean ret;
        // peek returns null once the history is empty, so the Back key then falls through to the
        // default handling and closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && itemHistory.peek() != null) {

            // The user tapped on Android's "back button"
            // -> load previous folder.
            final Item itemToLoad = itemHistory.poll();
            loadFolder(itemToLoad);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
