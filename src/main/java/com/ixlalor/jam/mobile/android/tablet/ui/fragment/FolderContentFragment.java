/*
 * Shows the contents of one folder as a list or a thumbnail grid. For server folders it first
 * fills the view from the local item database and then refreshes it through OperationServiceV2.
 * For the saved-items folder it instead scans the user's saved-files directory on a background
 * task. Checking items in the adapter opens an action mode whose entries are enabled from the
 * checked items' permissions, lock state and connectivity, while tapping a file opens a side panel
 * with its thumbnail and details. Most methods share actualFolder, the adapter (rebuilt whenever
 * the view mode toggles) and three cancellable jobs, which are stopped whenever the folder changes
 * and in onStop. onAttach must run before onCreateView, which builds the views and adapter before
 * onActivityCreated loads a folder or restores a selection.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.PasscodeManager;
import com.ixlalor.jam.mobile.android.tablet.common.PostOffice;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.JamEventHandler;
import com.ixlalor.jam.mobile.android.tablet.ui.ModifyItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.PreviewItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ItemListAdapter;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.OpenAlertDialog;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Fragment used to display the folder content. It handles the list view formatting. It also opens the items and import
 * files from other application into jam.
 * 
 */
public class FolderContentFragment extends ItemActionsFragment implements AdapterView.OnItemClickListener,
        ItemListAdapter.ItemSelectionListener, JamEventHandler, PostOffice.MessageListener {
    /**
     * Navigation callbacks for a host: a folder has loaded with its items, a subfolder was chosen,
     * the view should switch to a folder, or navigation should move up to the parent.
     */
    public interface FolderContentListener {
        public void folderLoaded(Item folder, List<Item> items);

        public void folderSelected(Item folder);

        public void switchViewWithFolder(Item folder);

        public void goToParentFolder();
    }

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult; any other code is
     * handed to ItemActionsFragment, so these two must stay distinct from each other.
     */
    private static final int ACTIVITY_RESULT_SELECT_FILE = 10;
    private static final int ACTIVITY_RESULT_MODIFY_FILE = 20;

    private static final String LOGTAG = "ItemActionFragment";

    /**
     * List view of the folder content.
     */
    private ListView listView;
    /**
     * Grid view of the folder content.
     */
    private GridView gridView;

    /**
     * List view empty view.
     */
    private View emptyView;

    /**
     * Progress bar used to indicate that a network operation is running.
     */
    private ProgressBar progressBar;

    /**
     * Built in onCreateView from the device's date and time settings; showItemProperties prints
     * both, one after the other, for the import and modification dates.
     */
    protected DateFormat dateFormat;
    protected DateFormat timeFormat;

    /**
     * Listview adapter used to display the items. Depending on the viewing type (as list or in thumbnails), the adapter
     * can change.
     */
    protected ItemListAdapter adapter;
    /**
     * actual folder that we are watching.
     */
    private Item actualFolder;

    /**
     * Feeds touches on the properties panel to detailsBoxGestureListener, so a horizontal fling
     * closes the panel.
     */
    private GestureDetector gestureDetector;

    /**
     * Also serves as a guard: loadFolder does nothing while this is null, which is the case until
     * onCreateView has run.
     */
    private View rootView;
    private TextView actualFolderNameTxtView;
    private ImageView upToParentBtn;
    private Spinner orderBySpinner;

    private View propertiesBox;

    private CheckBox cbxSelectAll;
    /**
     * True selects the grid with a ThumbnailItemListAdapter, false selects the list with a plain
     * ItemListAdapter; onDestroyView relies on this to cast the adapter.
     */
    private boolean inThumbMode;

    /** The state this fragment was restored with, saved again while it has no view. */
    private Bundle restoredState;
    private ToggleButton tglBtnViewListThumbnails;
    /**
     * Thumbnail download for the item shown in the properties panel; it is cancelled when the
     * panel hides, another item is shown, the folder changes or the fragment stops, so a late
     * result cannot paint the wrong icon.
     */
    private Operation thumbLoadingOp;

    /**
     * operation that is currently running (not a background one).
     */
    private Operation runningOperation;

    /**
     * Activity calling this fragment (must be a GlobalActivity).
     */
    private GlobalActivity activity;
    /**
     * Async loader used to fill the folder with the saved items directory.
     */
    private ScanFolderAsyncTask currentTask;
    /**
     * Operation intent receiver, used to receive notification from background operation (upload)
     */
    private BroadcastReceiver receiver;
    /**
     * Id of the current user's root item, read in onCreateView; onPrepareOptionsMenu disables
     * upload and folder creation while this folder is shown.
     */
    private long rootItemId;

    /**
     * Action mode used in selection mode (delete / share / download ....).
     */
    private ActionMode selectionActionMode;

    /**
     * Information used to store and restore the state of the fragment.
     */
    private long[] savedSelection;

    /**
     * Action mode callback enabling the actions allowed for the selected items.
     */
    private ActionMode.Callback mContentSelectionActionModeCallback = new ActionMode.Callback() {
        // Nothing is inflated here; the menu stays empty until the first onPrepareActionMode call
        // fills it.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // On the first pass the menu is empty, so it is only inflated (local or server
            // actions, by folder kind) and no enable rules run. onItemSelectionChanged invalidates
            // the mode right after starting it, so the enable pass below runs on the second call
            // and after every later selection or connectivity change.
            if (menu.size() == 0) {
                MenuInflater inflater = activity.getSupportMenuInflater();
                if (actualFolder.isSavedItem()) {
                    inflater.inflate(R.menu.local_item_actions_menu, menu);
                } else {
                    inflater.inflate(R.menu.item_actions_menu, menu);
                }
            } else {
                // Hide the synchronization item in Fnac Pack
                if (Configuration.isPackFnac()) {
                    MenuItem menuItem = menu.findItem(R.id.menu_mark_sync);
                    if (menuItem != null) {
                        menuItem.setVisible(false);
                    }
                }
                // Snapshot of the checked items; every rule below is computed from this array.
                Item[] checkedItems = adapter.getCheckedItems();
                // A server folder while offline: each online action is disabled, and sync stays
                // enabled only if every checked item is a folder. For example, two folders and one
                // file checked means the loop reaches the file and disables sync.
                if (!actualFolder.isSavedItem() && !activity.isInternetReachable()) {
                    // no connection : online actions are disabled
                    MenuItem menuItem = menu.findItem(R.id.menu_rename);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                    menuItem = menu.findItem(R.id.menu_delete);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                    menuItem = menu.findItem(R.id.menu_share);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                    menuItem = menu.findItem(R.id.menu_download);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                    menuItem = menu.findItem(R.id.menu_lock_unlock);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                    menuItem = menu.findItem(R.id.menu_mark_sync);
                    if (menuItem != null && menuItem.isVisible()) {
                        for (Item item : checkedItems) {
                            if (!item.isFolder()) {
                                menuItem.setEnabled(false);
                                break;
                            }
                        }
                    }
                } else {
                    // Each can-flag starts true and is ANDed with each checked item's permission,
                    // so one item lacking a right disables that action for the whole selection.
                    // canLock also turns false as soon as any folder is checked.
                    int folderCount = 0;
                    boolean isLocked = false;
                    boolean containsFile = false;
                    boolean canLock = true;
                    boolean canDelete = true;
                    boolean canShare = true;
                    boolean canDownload = true;
                    // With the cache disabled, download and sync are both turned off further down.
                    boolean noCache = isCacheDisabled();
                    for (Item item : checkedItems) {
                        if (item.isFolder()) {
                            folderCount++;
                            canLock = false;
                        } else {
                            containsFile = true;
                            if (item.isLocked()) {
                                isLocked = true;
                            }
                        }
                        canDelete = canDelete && item.canDelete() && item.hasDeletePermission();
                        if (canDelete && item.hasModifyPermission()) {
                        }
                        canShare = canShare && item.hasSharePermission();
                        canDownload = canDownload && item.hasReadPermission();
                        canLock = canLock && item.hasModifyPermission();
                    }
                    // One locked file in the selection blocks delete, rename, share and download.
                    // Rename has no permission of its own and reuses the delete result.
                    canDelete = canDelete && !isLocked;
                    boolean canRename = canDelete && !isLocked;
                    canShare = canShare && !isLocked;
                    canDownload = canDownload && !isLocked && !noCache;

                    MenuItem menuItem = menu.findItem(R.id.menu_rename);
                    if (menuItem != null) {
                        // Rename needs exactly one checked item; with two items checked it is
                        // disabled even when both could be deleted.
                        menuItem.setEnabled(checkedItems.length == 1 && canRename);
                    }
                    menuItem = menu.findItem(R.id.menu_download);
                    if (menuItem != null) {
                        // Download applies to files only, so any checked folder disables it.
                        menuItem.setEnabled(folderCount == 0 && canDownload);
                    }
                    menuItem = menu.findItem(R.id.menu_delete);
                    if (menuItem != null) {
                        menuItem.setEnabled(canDelete);
                    }
                    menuItem = menu.findItem(R.id.menu_share);
                    if (menuItem != null) {
                        // Because && binds tighter than ||, sharing is disabled for files mixed
                        // with folders, for more than one folder, or anywhere inside the root
                        // folder. Otherwise it follows canShare: one folder alone, or any number
                        // of files alone, keeps it enabled.
                        if (containsFile && folderCount > 0 || folderCount > 1
                                || JamUtils.isRootFolder(actualFolder)) {
                            menuItem.setEnabled(false);
                        } else {
                            menuItem.setEnabled(canShare);
                        }
                    }
                    menuItem = menu.findItem(R.id.menu_share_by_folder);
                    if (menuItem != null) {
                        // Sharing by folder is allowed for a lone folder outside the root; since
                        // the selection is never empty here, no files and at most one folder means
                        // exactly one folder.
                        if (!containsFile && folderCount <= 1 && !JamUtils.isRootFolder(actualFolder)) {
                            menuItem.setEnabled(canShare);
                        } else {
                            menuItem.setEnabled(false);
                        }
                    }
                    menuItem = menu.findItem(R.id.menu_mark_sync);
                    if (menuItem != null) {
                        // Sync needs a selection made only of folders and a cache that is enabled.
                        menuItem.setEnabled(!containsFile && !noCache);
                    }
                    menuItem = menu.findItem(R.id.menu_lock_unlock);
                    if (menuItem != null) {
                        menuItem.setEnabled(canLock);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Actions read the checked items at click time. Share-by-folder and rename use only
            // the first one, relying on the enable rules above to allow them for a single item
            // only.
            Item[] items = adapter.getCheckedItems();
            final int itemId = menuItem.getItemId();

            if (itemId == R.id.menu_delete) {
                deleteItems(items);
            } else if (itemId == R.id.menu_local_delete) {
                deleteLocalItems(items);
            } else if (itemId == R.id.menu_share_by_mail) {
                shareItemsByMail(items);
            } else if (itemId == R.id.menu_share_by_link) {
                shareItemsByLink(items);
            } else if (itemId == R.id.menu_share_by_folder) {
                shareItemByFolder(items[0]);
            } else if (itemId == R.id.menu_download_on_disk) {
                downloadItemsOnDisk(items);
            } else if (itemId == R.id.menu_save_locally) {
                saveItemsLocally(items);
            } else if (itemId == R.id.menu_mark_sync) {
                synchronizeItems(items);
            } else if (itemId == R.id.menu_rename) {
                rename(items[0]);
            } else if (itemId == R.id.menu_lock_unlock) {
                lockUnlockItems(items);
            } else {
                // Unknown ids return false and leave the mode open; handled ones finish it, which
                // runs onDestroyActionMode.
                return false;
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode, either from an action or by the user, unchecks the items.
            // Resetting the field lets the next selection start a fresh mode in
            // onItemSelectionChanged.
            if (adapter.getCheckedItems().length > 0) {
                adapter.clearSelection();
            }
            selectionActionMode = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onSaveInstanceState can pass this state on when the view was never built.
        restoredState = savedInstanceState;
        setHasOptionsMenu(true);
        // Created once here, but registered in onStart and unregistered in onStop, so upload
        // notifications are handled only while the fragment is started.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBackgroundOperationNotification(intent);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout setup
        rootView = inflater.inflate(R.layout.folder_content, container, false);
        listView = (ListView) rootView.findViewById(R.id.itemList);
        gridView = (GridView) rootView.findViewById(R.id.itemGrid);
        // One empty view is shared by the list and the grid; setupActualViewMode attaches it to
        // whichever one is visible.
        emptyView = rootView.findViewById(android.R.id.empty);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Must follow the rootView assignment, since it looks the panel up there, and it needs
        // activity, which onAttach set before this method.
        setupPropertiesBox();

        // date formats setup
        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        // Both formats follow the user's locale and 12/24-hour setting at the time the view is
        // created.
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

        // listview configuration
        listView.setOnItemClickListener(this);
        // Lets focusable widgets inside the rows take focus while rows still deliver item clicks.
        listView.setItemsCanFocus(true);

        gridView.setOnItemClickListener(this);

        // folder title
        actualFolderNameTxtView = (TextView) rootView.findViewById(R.id.txtViewActualName);

        // navigation to parent button
        upToParentBtn = (ImageView) rootView.findViewById(R.id.imgBtnUp);
        upToParentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToParentFolder();
            }
        });

        orderBySpinner = (Spinner) rootView.findViewById(R.id.spinnerOrderBy);
        Context context = getActivity();
        // Positions 0, 1 and 2 are name, size and import date; the phone order-by menu entries in
        // onOptionsItemSelected select by these indexes. Each comparator's toString gives the
        // spinner label.
        ArrayAdapter<Comparator<Item>> spinnerAdapter = new ArrayAdapter<Comparator<Item>>(context,
                android.R.layout.simple_spinner_item, new Comparator[] { new ItemNameComparator(context),
                        new ItemSizeComparator(context), new ItemImportDateComparator(context) });
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderBySpinner.setAdapter(spinnerAdapter);
        orderBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                Comparator<Item> comparator = (Comparator<Item>) orderBySpinner.getItemAtPosition(position);
                // Reorders the current adapter; after a view-mode toggle, setupActualViewMode
                // copies the selected comparator into the new adapter.
                adapter.setComparator(comparator);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // On phones the spinner is hidden and ordering moves to the folder_order_by options menu
        // inflated in onCreateOptionsMenu.
        if (AndroidUtils.isPhoneDevice(getActivity())) {
            orderBySpinner.setVisibility(View.GONE);
        }

        cbxSelectAll = (CheckBox) rootView.findViewById(R.id.cbxSelectAll);
        // Handled on click rather than on checked change: setChecked from onItemSelectionChanged
        // does not fire an OnClickListener, so syncing the box never loops back into
        // selectDeselectAll.
        cbxSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDeselectAll(cbxSelectAll.isChecked());
            }
        });
        tglBtnViewListThumbnails = (ToggleButton) rootView.findViewById(R.id.toggleListThumbnails);

        // Mode and ordering are restored before setupActualViewMode reads both; setSelection is
        // called without animation.
        if (savedInstanceState != null) {
            inThumbMode = savedInstanceState.getBoolean("inThumbMode", false);
            orderBySpinner.setSelection(savedInstanceState.getInt("selectedComparator"), false);
        }

        // The toggle is set before its listener is attached, so restoring it does not rebuild the
        // adapter an extra time.
        if (inThumbMode) {
            tglBtnViewListThumbnails.setChecked(true);
        } else {
            tglBtnViewListThumbnails.setChecked(false);
        }
        tglBtnViewListThumbnails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                inThumbMode = isChecked;
                setupActualViewMode();
            }
        });

        rootItemId = OperationServiceV2.getInstance().getActualUser().getRootItemId();

        // Must come after the spinner setup, because it reads the selected comparator to configure
        // the first adapter.
        setupActualViewMode();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host has to be a GlobalActivity, or this cast throws ClassCastException; many
        // methods call GlobalActivity members through this field.
        this.activity = (GlobalActivity) activity;
    }

    /**
     * Restores the saved selection if arguments or a saved state are given, otherwise the user root is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fragment arguments take precedence over the saved state as the source of the selection
        // ids.
        Bundle bundle = getArguments();

        savedSelection = null;

        if (bundle == null) {
            bundle = savedInstanceState;
        }

        // Only when no folder is loaded yet: with a bundle, just the selection ids are kept, for
        // loadSavedSelection after the next load; the folder itself must then come through
        // loadFolder, for example from a load-folder message. With no bundle the user's root is
        // loaded.
        if (actualFolder == null) {
            if (bundle != null) {
                savedSelection = bundle.getLongArray("selectedIds");
            } else {
                loadFolder(OperationServiceV2.getInstance().getActualUser().getRootItem());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for finished background uploads and for load-folder messages from the activity's
        // post office; both are undone in onStop.
        activity.registerReceiver(receiver, new IntentFilter("com.ixlalor.jam.BACKGROUND_UPLOAD_FINISHED_INTENT"));
        ((JamActivity) getActivity()).getJamPostOffice().registerMessageListener(this, JamActivity.MSG_SUB_CAT_LOAD_FOLDER_CONTENT);

        if (actualFolder != null && actualFolder.isSavedItem()) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops server calls and the disk scan before the fragment goes out of view. The scan is
        // cancelled without interruption, so it stops at its next isCancelled check.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        if (thumbLoadingOp != null) {
            OperationServiceV2.getInstance().cancelOperation(thumbLoadingOp);
            thumbLoadingOp = null;
        }
        // Drops cached data for the items still listed, under the same rules used when the folder
        // changes.
        clearThumbnailCache();

        activity.unregisterReceiver(receiver);
        ((JamActivity) getActivity()).getJamPostOffice().unregisterMessageListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cast holds only in thumbnail mode, because setupActualViewMode creates a
        // ThumbnailItemListAdapter exactly when inThumbMode is true.
        if (inThumbMode) {
            ((ItemListAdapter.ThumbnailItemListAdapter) adapter).cancelLoading();
        }
    };

    /**
     * Stores the selection and current viewing mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in a tab that has not been shown since, it has no view yet.
        if (orderBySpinner == null) {
            // Copying the bundle received in onCreate forwards its mode, ordering and selection
            // unchanged to the next restore.
            outState.putAll(restoredState);
            return;
        }

        // Keys match those read back in onCreateView (mode, comparator position) and
        // onActivityCreated (selected ids).
        outState.putBoolean("inThumbMode", inThumbMode);
        outState.putInt("selectedComparator", orderBySpinner.getSelectedItemPosition());
        outState.putLongArray("selectedIds", adapter.getSelectedItemIds());
    }

    /**
     * Folder action menu setup.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.folder_actions_menu, menu);

        // Phones also get order-by entries, because the spinner is hidden on them.
        if (AndroidUtils.isPhoneDevice(getActivity())) {
            inflater.inflate(R.menu.folder_order_by, menu);
        }
    }

    /**
     * Enable / disable the menu items depending on the user rights in the folder.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The enable rules run when no folder is loaded, for the saved folder, or while online; a
        // server folder while offline gets create, upload and refresh disabled.
        if (actualFolder == null || actualFolder.isSavedItem() || activity.isInternetReachable()) {
            final boolean enableCreate, enableUpload;

            if (actualFolder == null) {
                enableCreate = enableUpload = false;
            } else {
                // Upload and folder creation need a positive folder id other than the user root,
                // plus the folder rights checked by JamUtils. For example, both are disabled while
                // the root is shown.
                enableUpload = actualFolder.getItemId() > 0 && actualFolder.getItemId() != rootItemId
                        && JamUtils.canUploadInFolder(actualFolder);
                if (actualFolder.getItemId() > 0 && actualFolder.getItemId() != rootItemId
                        && JamUtils.canCreateFolder(actualFolder)) {
                    enableCreate = true;
                } else {
                    enableCreate = false;
                }
            }

            menu.findItem(R.id.menu_create_folder).setEnabled(enableCreate);
            menu.findItem(R.id.menu_upload).setEnabled(enableUpload);

        } else {
            menu.findItem(R.id.menu_create_folder).setEnabled(false);
            menu.findItem(R.id.menu_upload).setEnabled(false);
            menu.findItem(R.id.menu_refresh).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        final int itemId = item.getItemId();

        if (itemId == R.id.menu_upload) {
            selectFileToUpload();
        } else if (itemId == R.id.menu_create_folder) {
            createNewFolder();
        } else if (itemId == R.id.menu_refresh) {
            // Refresh rescans the disk for the saved folder; for a server folder it calls the
            // server with the progress bar forced on.
            if (actualFolder.isSavedItem()) {
                loadFromDisk();
            } else {
                loadFolderFromServer(true);
            }
        } else if (itemId == R.id.menu_order_by_name) {
            // Keeps the hidden spinner in step so onSaveInstanceState stores this ordering, and
            // sets the comparator directly as well.
            orderBySpinner.setSelection(0);
            @SuppressWarnings("unchecked")
            Comparator<Item> comparator = (Comparator<Item>) orderBySpinner.getItemAtPosition(0);
            adapter.setComparator(comparator);
        } else if (itemId == R.id.menu_order_by_size) {
            orderBySpinner.setSelection(1);
            @SuppressWarnings("unchecked")
            Comparator<Item> comparator = (Comparator<Item>) orderBySpinner.getItemAtPosition(1);
            adapter.setComparator(comparator);
        } else if (itemId == R.id.menu_order_by_date) {
            orderBySpinner.setSelection(2);
            @SuppressWarnings("unchecked")
            Comparator<Item> comparator = (Comparator<Item>) orderBySpinner.getItemAtPosition(2);
            adapter.setComparator(comparator);
        } else {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the share button, registered in setupPropertiesBox, gets this menu, offering share
        // by mail or by link.
        if (v.getId() == R.id.btnShare) {
            menu.setHeaderTitle(R.string.SHARE);
            menu.add(0, R.id.menu_share_by_mail, 0, R.string.SHARE_BY_MAIL);
            menu.add(0, R.id.menu_share_by_link, 0, R.string.SHARE_BY_LINK);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = true;
        // showItemProperties stores the displayed item as the panel's tag; the share choice
        // applies to that single item.
        Item propertiesItem = (Item) propertiesBox.getTag();
        if (item.getItemId() == R.id.menu_share_by_mail) {
            shareItemsByMail(new Item[] { propertiesItem });
        } else if (item.getItemId() == R.id.menu_share_by_link) {
            shareItemsByLink(new Item[] { propertiesItem });
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Loads the folder carried by a navigation message.
     */
    @Override
    public void onMessageReceived(PostOffice.Message message) {
        // Type 12 is the same message type this fragment registers for in onStart.
        if (message.type == JamActivity.MSG_SUB_CAT_LOAD_FOLDER_CONTENT) {
            // The message data is the folder to show; other message types are ignored.
            loadFolder((Item) message.data);
        }
    }

    @Override
    void notifyItemsStateChanged() {
        // State changes reread only the local database, without a server call.
        loadFolderFromCache();
    }

    @Override
    void onDeleteItemsFinished(Item[] items) {
        // After delete, rename, lock or unlock, the whole folder reloads from the cache and the
        // server.
        loadFolder(actualFolder);
    }

    @Override
    void onRenameItemFinished(Item item) {
        loadFolder(actualFolder);
    }

    @Override
    void onLockItemsFinished(Item[] item) {
        loadFolder(actualFolder);
    }

    @Override
    void onUnlockItemsFinished(Item[] item) {
        loadFolder(actualFolder);
    }

    @Override
    void onModifyItemFormFinished(String url, Item item) {
        // The item is passed serialized; when ModifyItemActivity returns with
        // ACTIVITY_RESULT_MODIFY_FILE, onActivityResult unlocks the item it sends back.
        Intent intent = new Intent(getActivity(), ModifyItemActivity.class);
        intent.putExtra("zoho_url", url);
        intent.putExtra("item", (Serializable) item);
        startActivityForResult(intent, ACTIVITY_RESULT_MODIFY_FILE);
    }

    /**
     * Load a folder that will replace the current one, it empties the list, loads the cache and refresh it with the
     * server side results.
     * 
     * @param folder
     *            Folder to be loaded in the list.
     */
    public void loadFolder(Item folder) {
        // The folder is ignored until onCreateView has built the view. Pending jobs, the selection
        // mode and the panel are closed first. The thumbnail cleanup must run before actualFolder
        // changes, because it walks the adapter's items, which still belong to the old folder.
        if (rootView != null) {

            if (runningOperation != null) {
                OperationServiceV2.getInstance().cancelOperation(runningOperation);
                runningOperation = null;
            }

            if (thumbLoadingOp != null) {
                OperationServiceV2.getInstance().cancelOperation(thumbLoadingOp);
                thumbLoadingOp = null;
            }

            if (currentTask != null) {
                currentTask.cancel(false);
                currentTask = null;
            }

            if (selectionActionMode != null) {
                selectionActionMode.finish();
                selectionActionMode = null;

            }
            hidePropertiesBox(true);

            clearThumbnailCache();

            actualFolder = folder;

            // The saved-items folder has no parent to go up to and no sharing, so the up button
            // and the panel's share button are hidden.
            if (folder.isSavedItem()) {
                rootView.findViewById(R.id.imgBtnUp).setVisibility(View.GONE);
                propertiesBox.findViewById(R.id.btnShare).setVisibility(View.INVISIBLE);
            } else {
                rootView.findViewById(R.id.imgBtnUp).setVisibility(View.VISIBLE);
                propertiesBox.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            }
            cbxSelectAll.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            actualFolderNameTxtView.setText(actualFolder.getName());

            // Clearing the selection stops ids from the old folder from carrying over into the new
            // one.
            adapter.clearSelection();

            activity.invalidateOptionsMenu();

            if (folder.isSavedItem()) {

                loadFromDisk();
            } else {
                loadFolderFromCache();

                boolean showProgress = false;
                // The progress bar shows only when the cache had nothing: a first visit with 0
                // cached items shows it, while a revisit shows cached items and refreshes
                // silently.
                if (adapter.getCount() == 0) {
                    showProgress = true;
                }
                loadFolderFromServer(showProgress);
            }
        }
    }

    /**
     * Clear the disk cache.
     */
    private void clearThumbnailCache() {
        try {
            // With the cache disabled, each listed item's cached copy is deleted. Each block only
            // logs its own failure, so a failed cache cleanup still lets the thumbnail cleanup
            // run.
            if (isCacheDisabled()) {
                List<Item> items = adapter.getItemList();
                for (Item item : items) {
                    JamUtils.deleteItemFromCache(item);
                }
            }
        } catch (Exception e) {
            Log.e("jam", "unable to clear the cache");
        }

        try {
            // Small thumbnails are cleared only when storage encryption is enabled.
            if (JamStorageManager.getInstance().isEncryptionEnabled()) {
                JamStorageManager.getInstance().clearThumbnails(Configuration.ThumbnailSize.SMALL);
            }
        } catch (Exception e) {
            Log.e("jam", "unable to clear thumbnails");
        }
    }

    /**
     * Load the base folder from the saved file directory.
     */
    private void loadFromDisk() {
        // Keeps one scan at a time: the previous task is cancelled and stops at its next
        // isCancelled check, while the new one begins by clearing the adapter.
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        currentTask = new ScanFolderAsyncTask();
        currentTask.execute();
    }

    /**
     * Load items from the database for the actual folder
     * 
     */
    private void loadFolderFromCache() {
        // Replaces the list with the database rows for this folder; the up button is disabled at
        // the root.
        adapter.clearAndFillWithItems(DAOFactory.getItemDAO().getItemsWithParent(actualFolder, true));
        upToParentBtn.setEnabled(!JamUtils.isRootFolder(actualFolder));

    }

    /**
     * Load the folder content from a web service.
     */
    private void loadFolderFromServer(final boolean showProgress) {
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        if (actualFolder.getItemId() >= 0) // no action is done on virtual
                                           // item
                                           // (saved locally for example) or null
                                           // folder
        {
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // Success merges the server list into the cached one through updateWithItems, tells
            // the activity, and reapplies any saved selection. Failure only resets state, hides
            // the bar, and applies the selection to the cached items.
            runningOperation = OperationServiceV2.getInstance().getFolderContent(actualFolder,
                    new BaseOperationResultListener<List<Item>>(activity) {
                        @Override
                        public void operationFinished(Operation operation, List<Item> result) {
                            super.operationFinished(operation, result);

                            runningOperation = null;

                            if (showProgress) {
                                progressBar.setVisibility(View.GONE);
                            }
                            adapter.updateWithItems(result);
                            activity.notifyFolderLoaded(actualFolder, result);
                            loadSavedSelection();
                        }

                        @Override
                        public void operationFailed(Operation operation, OperationException operationException) {
                            super.operationFailed(operation, operationException);
                            runningOperation = null;
                            loadSavedSelection();
                            if (showProgress) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Ids come from onActivityCreated; they are applied once the load has produced items.
     */
    private void loadSavedSelection() {
        if (savedSelection != null) {
            adapter.setSelecteditems(savedSelection);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the selection mode is open, taps toggle the row. Otherwise a folder is passed to
        // the activity for navigation, and a file opens the properties panel.
        if (selectionActionMode != null) {
            adapter.switchItemSelection(position);
        } else {
            Item item = adapter.getItem(position);
            if (item.isFolder()) {
                activity.notifyFolderSelected(item);
            } else {
                showItemProperties(item);
            }
        }
    }

    /**
     * Preview the item, or open it in the suited application when no preview is available.
     * 
     * @param item
     *            The item to be displayed
     */
    protected void visualizeItem(Item item) {
        // The saved folder passes a copy of its item list, while a server folder passes the folder
        // itself. Items with no preview go to openItem, inherited from ItemActionsFragment.
        if (PreviewItemActivity.isItemPreviewAvailable(item)) {
            Intent intent = new Intent(getActivity(), PreviewItemActivity.class);
            intent.putExtra("item", (Serializable) item);

            if (actualFolder.isSavedItem()) {
                intent.putExtra("itemList", new ArrayList<Item>(adapter.getItemList()));
            } else {
                intent.putExtra("folder", (Serializable) actualFolder);
            }

            startActivity(intent);
        } else {
            openItem(item);
        }

    }

    @Override
    public void onConnectivityChanged(boolean connectionLevel) {

        // Invalidating recomputes the action mode menu for the new connectivity; the panel's share
        // button simply follows the connection state.
        if (selectionActionMode != null) {
            selectionActionMode.invalidate();
        }
        Button btn = (Button) propertiesBox.findViewById(R.id.btnShare);
        btn.setEnabled(connectionLevel);
    }

    public View getPropertiesBoxView() {
        return propertiesBox;
    }

    /**
     * Verify if the items properties boxe is visible.
     * 
     * @return True if the properties box is visible.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean isPropertyBoxVisible() {
        // On Honeycomb and later tablets the panel hides by sliding (a nonzero translationX);
        // elsewhere it hides by visibility, so the check has to match the method used.
        boolean visible = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !AndroidUtils.isPhoneDevice(getActivity())) {
            if (propertiesBox.getTranslationX() != 0) {
                visible = false;
            }
        } else {
            if (propertiesBox.getVisibility() != View.VISIBLE) {
                visible = false;
            }
        }

        return visible;
    }

    /**
     * Gesture listener used by the items properties side panel.
     */
    private GestureDetector.OnGestureListener detailsBoxGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only a mostly horizontal fling closes the panel; for example velocityX 800 with
            // velocityY 200 closes it, while 200 and 800 does not.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                hidePropertiesBox(true);
            }
            return false;
        };
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setupPropertiesBox() {
        propertiesBox = rootView.findViewById(R.id.detailsBox);
        // On phones the panel is hidden by visibility rather than sliding, and alpha is forced to
        // fully opaque.
        if (AndroidUtils.isPhoneDevice(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            propertiesBox.setAlpha(1);
        }

        gestureDetector = new GestureDetector(activity, detailsBoxGestureListener);
        propertiesBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the panel, so the views beneath it never
                // receive them.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        propertiesBox.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePropertiesBox(true);
            }
        });

        Button button = (Button) propertiesBox.findViewById(R.id.btnOpen);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Item item = (Item) propertiesBox.getTag();

                visualizeItem(item);
            }
        });

        button = (Button) propertiesBox.findViewById(R.id.btnShare);
        // A plain tap opens the context menu built in onCreateContextMenu, so sharing starts with
        // one click instead of a long press.
        registerForContextMenu(button);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });

        button = (Button) propertiesBox.findViewById(R.id.btnModify);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Item item = (Item) propertiesBox.getTag();

                modifyItem(item);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showPropertiesBox() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !AndroidUtils.isPhoneDevice(getActivity())) {
            // the box is hidding, reappearing by animating it
            if (propertiesBox.getTranslationX() != 0) {
                // Slides back from wherever the panel is to offset 0 over 200 ms, decelerating.
                ObjectAnimator animator = ObjectAnimator.ofFloat(propertiesBox, "translationX", propertiesBox
                        .getTranslationX(), 0);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(200);
                animator.start();
            }
        } else {
            propertiesBox.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hidePropertiesBox(boolean animate) {

        // A positive offset means the panel has already slid away, so nothing is done. On phones
        // the offset stays 0, so the code goes on to set visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && propertiesBox.getTranslationX() > 0) {
            // box already hidden
            return;
        }

        // Cancel thumbnail download
        if (thumbLoadingOp != null) {
            // Closing the panel cancels its pending thumbnail download.
            OperationServiceV2.getInstance().cancelOperation(thumbLoadingOp);
            thumbLoadingOp = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !AndroidUtils.isPhoneDevice(getActivity())) {
            if (!animate) {
                // Without animation the panel jumps to its full width offset; with animation it
                // slides there from 0 in 200 ms.
                propertiesBox.setTranslationX(getResources().getDimension(R.dimen.box_total_width));
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(propertiesBox, "translationX", 0, getResources()
                        .getDimension(R.dimen.box_total_width));
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(200);
                animator.start();
            }
        } else {
            propertiesBox.setVisibility(View.GONE);
        }
    }

    /**
     * Load the item properties into the side panel.
     * 
     * @param item
     */
    protected void showItemProperties(Item item) {
        // A null item, or a panel that has not been set up, is ignored. The previous thumbnail
        // download is cancelled first, so its result cannot overwrite the new item's icon.
        if ((item != null) && (propertiesBox != null)) {
            if (thumbLoadingOp != null) {
                OperationServiceV2.getInstance().cancelOperation(thumbLoadingOp);
                thumbLoadingOp = null;
            }
            showPropertiesBox();

            propertiesBox.setTag(item);

            // Scroll on top
            ScrollView scroll = (ScrollView) propertiesBox.findViewById(R.id.scrollProperties);
            // The panel is reused between items, so it scrolls back to the top.
            if (scroll != null) {
                scroll.scrollTo(0, 0);
            }

            // Images show their small thumbnail. If it is not on disk yet, a generic image icon is
            // shown while the download runs, then replaced by the decoded file that
            // ensureClearFile returns, if that file exists.
            if (item.getContentType() != null && item.getContentType().startsWith("image")) {
                final File file = JamStorageManager.getInstance().getThumbnailFileForItem(item,
                        Configuration.ThumbnailSize.SMALL);
                if (!file.exists()) {
                    ((ImageView) propertiesBox.findViewById(R.id.imgIcon)).setImageResource(R.drawable.icon_file_image_medium);
                    thumbLoadingOp = OperationServiceV2.getInstance().downloadThumbnail(item, Configuration.ThumbnailSize.SMALL,
                            new BaseOperationResultListener<Item>(activity) {
                                @Override
                                public void operationFinished(Operation operation, Item result) {
                                    super.operationFinished(operation, result);

                                    File clearFile = JamStorageManager.getInstance().ensureClearFile(file);
                                    thumbLoadingOp = null;
                                    if (clearFile.exists())
                                        ((ImageView) propertiesBox.findViewById(R.id.imgIcon))
                                                .setImageBitmap(BitmapFactory.decodeFile(clearFile.getAbsolutePath()));
                                }

                                @Override
                                public void operationFailed(Operation operation, OperationException operationException) {
                                    super.operationFailed(operation, operationException);
                                    thumbLoadingOp = null;

                                }
                            });
                } else {
                    File clearFile = JamStorageManager.getInstance().ensureClearFile(file);
                    if (clearFile.exists()) {
                        ((ImageView) propertiesBox.findViewById(R.id.imgIcon)).setImageBitmap(BitmapFactory.decodeFile(clearFile
                                .getAbsolutePath()));
                    }
                }
            } else {
                ((ImageView) propertiesBox.findViewById(R.id.imgIcon)).setImageResource(UiUtils.getMediumIconForItem(item));
            }

            ((TextView) propertiesBox.findViewById(R.id.txtViewName)).setText(item.getName());
            ((TextView) propertiesBox.findViewById(R.id.txtViewSize)).setText(getString(R.string.SIZE) + " : "
                    + JamUtils.sizeToString(item.getSize(), activity));
            ((TextView) propertiesBox.findViewById(R.id.txtViewImportDate)).setText(getString(R.string.IMPORT_DATE)
                    + " : " + dateFormat.format(item.getCreationDate()) + " "
                    + timeFormat.format(item.getCreationDate()));
            ((TextView) propertiesBox.findViewById(R.id.txtViewModifDate)).setText(getString(R.string.MODIF_DATE)
                    + " : " + dateFormat.format(item.getLastModifDate()) + " "
                    + timeFormat.format(item.getLastModifDate()));
            ((TextView) propertiesBox.findViewById(R.id.txtViewType)).setText(getString(R.string.TYPE) + " : "
                    + item.getContentType());

            // Previewable items get a Visualize button. Others get Open with, which is disabled
            // for locked items or when the no-third-app policy is enabled.
            if (PreviewItemActivity.isItemPreviewAvailable(item)) {
                ((Button) propertiesBox.findViewById(R.id.btnOpen)).setText(R.string.VISUALIZE);
                ((Button) propertiesBox.findViewById(R.id.btnOpen)).setEnabled(true);
            } else {
                boolean enabled = false;
                boolean noThirdApp = SecurityPolicyManager.getInstance(getActivity()).isPolicyEnable(
                        "POLICY_NO_THIRD_APP");
                ((Button) propertiesBox.findViewById(R.id.btnOpen)).setText(R.string.OPEN_WITH);

                if (!item.isLocked() && !noThirdApp) {
                    enabled = true;
                }

                ((Button) propertiesBox.findViewById(R.id.btnOpen)).setEnabled(enabled);
            }

            // Saved items cannot be shared or modified. For server items, share needs a
            // connection, the share right and an unlocked item, and modify follows
            // JamUtils.isFileModifiable.
            if (item.isSavedItem()) {
                propertiesBox.findViewById(R.id.btnShare).setVisibility(View.INVISIBLE);
                propertiesBox.findViewById(R.id.btnModify).setVisibility(View.INVISIBLE);
            } else {
                propertiesBox.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
                propertiesBox.findViewById(R.id.btnShare).setEnabled(
                        activity.isInternetReachable() && item.hasSharePermission() && !item.isLocked());
                propertiesBox.findViewById(R.id.btnModify).setVisibility(View.VISIBLE);
                propertiesBox.findViewById(R.id.btnModify).setEnabled(JamUtils.isFileModifiable(item));
            }
        }

    }

    /**
     * Called when if the select all control is actioned (checked state changed).
     * 
     * @param isChecked
     */
    public void selectDeselectAll(boolean isChecked) {
        // Select-all does nothing before setupActualViewMode has created an adapter.
        if (adapter != null) {
            if (isChecked) {
                adapter.selectAll();
            } else {
                adapter.clearSelection();
            }
        }
    }

    @Override
    public void onItemSelectionChanged(ItemListAdapter adapter) {
        // The box is checked only when every row is checked and at least one is: 3 of 3 checks it,
        // 2 of 3 or 0 of 0 leaves it clear.
        if (cbxSelectAll.isEnabled()) {
            Item[] checkedItems = adapter.getCheckedItems();
            cbxSelectAll.setChecked(checkedItems.length > 0 && adapter.getCount() == checkedItems.length);

            // An empty selection ends the mode. Otherwise the panel hides, the mode starts if
            // needed, its title shows the count, and invalidate reruns onPrepareActionMode.
            if (checkedItems.length == 0) {
                if (selectionActionMode != null) {
                    selectionActionMode.finish();
                    selectionActionMode = null;
                }
            } else {
                hidePropertiesBox(true);

                if (selectionActionMode == null) {
                    selectionActionMode = activity.startActionMode(mContentSelectionActionModeCallback);
                }
                selectionActionMode.setTitle(checkedItems.length + " " + getString(R.string.SELECTED_FILES));
                selectionActionMode.invalidate();
            }

        }

    }

    /**
     * Switch in the appropriate viewing mode depending on the setting for this activity (thumbnail / list + adaptater
     * comparator)
     */
    private void setupActualViewMode()

    {
        // The current items are carried over to the new adapter, but the selection is dropped.
        List<Item> items = null;
        if (adapter != null) {
            items = adapter.getItemList();
            adapter.clearSelection();
        }
        // The comparator is read from the spinner, not from the old adapter, so it also works on
        // the first call, when no adapter exists.
        @SuppressWarnings("unchecked")
        Comparator<Item> actualComparator = (Comparator<Item>) orderBySpinner.getAdapter().getItem(
                orderBySpinner.getSelectedItemPosition());

        if (inThumbMode == true) {
            gridView.setEmptyView(emptyView);
            listView.setEmptyView(null);

            listView.setAdapter(null);

            // Every toggle creates a fresh adapter; any reference to the previous one no longer
            // drives the screen.
            adapter = new ItemListAdapter.ThumbnailItemListAdapter(getActivity(), R.layout.folder_content_thumbnails_item);
            gridView.setAdapter(adapter);

            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        } else {
            listView.setEmptyView(emptyView);
            gridView.setEmptyView(null);

            gridView.setAdapter(null);

            adapter = new ItemListAdapter(getActivity(), R.layout.folder_content_list_item);
            listView.setAdapter(adapter);

            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // The new adapter needs this fragment as its selection listener again, otherwise checks
        // would no longer open the action mode.
        adapter.setSelectionListener(this);
        adapter.setComparator(actualComparator);
        if (items != null) {
            adapter.clearAndFillWithItems(items);
        }
        activity.invalidateOptionsMenu();
    }

    private void selectFileToUpload() {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The chooser starts at external storage and filters by the MIME types JamUtils allows for
        // this folder.
        Uri startDir = Uri.fromFile(Environment.getExternalStorageDirectory());
        fileIntent.setDataAndType(startDir, JamUtils.getMimeTypeForFolder(actualFolder));
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(fileIntent, getString(R.string.IMPORT_FILE)), ACTIVITY_RESULT_SELECT_FILE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ACTIVITY_RESULT_SELECT_FILE == requestCode) {
            // With passcode security on, the return from the picker is reported to PasscodeManager
            // whether or not a file was chosen.
            if (PasscodeManager.isSecurityPasscodeEnabled(activity)) {
                PasscodeManager.reportInactive(activity);
            }
            if (resultCode == Activity.RESULT_OK) {
                uploadFile(data);
            }
        } else if (ACTIVITY_RESULT_MODIFY_FILE == requestCode) {
            // The item sent back by ModifyItemActivity is unlocked regardless of the result code.
            Item item = (Item) data.getSerializableExtra("item");
            unlockItems(new Item[] { item });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Import a file from an extern application (another local app or a file... )
     * 
     * @param data
     *            Data returned by the parent activity.
     */
    private void uploadFile(Intent data) {
        // The URI is resolved to a local file and checked against the folder's allowed types. The
        // upload is queued in the background, and the toast appears only if queueing succeeded.
        // Completion arrives as the broadcast handled in handleBackgroundOperationNotification.
        Uri uri = data.getData();
        File fileToUpload = AndroidUtils.getFileFromUri(uri, activity);

        if (fileToUpload != null && fileToUpload.exists()) {
            if (!JamUtils.checkFileTypeBeforeUpload(actualFolder, fileToUpload)) {
                Toast.makeText(activity,
                        fileToUpload.getName() + " " + getString(R.string.FILETYPE_NOT_SUPPORTED_FOR_THIS_FOLDER),
                        Toast.LENGTH_SHORT).show();
            } else {
                boolean res = OperationServiceV2.getInstance().uploadFileInBackground(actualFolder, fileToUpload);
                if (res) {
                    Toast.makeText(activity, fileToUpload.getName() + " " + getString(R.string.RUNNING_TRANSFERT),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(activity, R.string.UNAVAILABLE_FILE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open a create folder dialog if the user has the right to add a new folder.
     */
    private void createNewFolder() {
        // Without write permission a plain message dialog appears. Otherwise OpenAlertDialog is
        // kept open on OK, so an empty or duplicate name leaves the dialog up for correction.
        if (!actualFolder.hasWritePermission()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.PERMISSION_DENIED_TO_MODIFIED_ITEM);
            builder.setTitle(R.string.app_name);
            builder.show();
        } else {
            final OpenAlertDialog alertDialog = new OpenAlertDialog(activity);
            alertDialog.setTitle(R.string.CREATE_FOLDER);
            alertDialog.setStayOpen(true);

            final EditText fieldName = new EditText(activity);
            fieldName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            fieldName.setSingleLine(true);
            fieldName.setHint(R.string.NAME);
            fieldName.setImeOptions(EditorInfo.IME_ACTION_DONE);
            fieldName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's done key acts like the OK button.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return false;
                }
            });
            alertDialog.setView(fieldName);

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.setStayOpen(false);
                            alertDialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String newName = fieldName.getText().toString();
                            if (!TextUtils.isEmpty(newName)) {
                                // Check if the new name is already used
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    // The duplicate check is case-sensitive and covers only the
                                    // items currently in the adapter: "Docs" blocks "Docs" but not
                                    // "docs".
                                    Item item = adapter.getItem(i);
                                    if (item.getName().equals(newName)) {
                                        Toast.makeText(activity, R.string.ITEM_NAME_ALREADY_EXISTS, Toast.LENGTH_SHORT)
                                                .show();
                                        return;
                                    }
                                }
                                executeCreateFolder(newName);
                                alertDialog.setStayOpen(false);
                                alertDialog.dismiss();

                            } else {
                                UiUtils.showToast(activity, activity.getString(R.string.ITEM_NAME_EMPTY));
                            }
                        }
                    });

            alertDialog.show();
        }
    }

    /**
     * Execute the operation to create a new folder.
     */
    private void executeCreateFolder(final String name) {
        // Any running operation, such as a folder refresh, is cancelled first so this one owns
        // runningOperation. The loading dialog is dismissed on both outcomes.
        if (runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            runningOperation = null;
        }
        final AlertDialog runningDialog = UiUtils.showLoadingDialog(activity,
                activity.getString(R.string.RUNNING_OPERATION));
        runningOperation = OperationServiceV2.getInstance().createFolder(actualFolder, name,
                new BaseOperationResultListener<Item>(activity) {
                    @Override
                    public void operationFinished(Operation operation, Item result) {
                        super.operationFinished(operation, result);
                        runningOperation = null;
                        loadFolder(actualFolder);
                        runningDialog.dismiss();
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException operationException) {
                        // A missing connection and a server code of "400" get specific toasts;
                        // other failures fall back to the base listener's handling.
                        if (operationException.getCode() == OperationException.NO_INTERNET_ACCESS) {
                            UiUtils.showToast(activity, activity.getString(R.string.NO_INTERNET_ACCESS));
                        } else if ("400".equals(operationException.getJamCode())) {
                            UiUtils.showToast(activity, activity.getString(R.string.ITEM_NAME_INVALID));
                        } else {
                            super.operationFailed(operation, operationException);
                        }
                        runningOperation = null;
                        runningDialog.dismiss();
                    }
                });
    }

    /**
     * A finished upload reloads the folder only when its parent id, defaulting to -1 when absent,
     * matches the folder on screen.
     */
    private void handleBackgroundOperationNotification(Intent intent) {
        if ("com.ixlalor.jam.BACKGROUND_UPLOAD_FINISHED_INTENT".equals(intent.getAction())) {
            long parentId = intent.getLongExtra("EXTRA_UPLOAD_PARENT_ITEM", -1);
            if (parentId == actualFolder.getItemId()) {
                loadFolder(actualFolder); // reload the folder to display the
                                          // newly uploaded files
            }

        }
    }

    /**
     * onPreExecute clears the adapter and shows a dialog on the UI thread. doInBackground walks
     * the saved-files directory recursively, and each file is published and added on the UI
     * thread, so rows appear as the scan goes.
     */
    private class ScanFolderAsyncTask extends AsyncTask<Void, Item, Void> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            Log.w(LOGTAG, "Pre execute, clearing adapter");
            dialog = UiUtils.showLoadingDialog(FolderContentFragment.this.activity);
            adapter.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            File folder = new File(JamUtils.getSavedFilesPathForUser(OperationServiceV2.getInstance().getActualUser()));
            scanFolder(folder);
            return null;
        }

        private void scanFolder(File folder) {
            Log.i(LOGTAG, "Scanning folder " + folder.getName());
            if (isCancelled()) {
                return;
            }

            // A missing directory, a path that is not a directory, or a folder that cannot be
            // listed yields no items.
            final File[] files = folder.listFiles();
            // listFiles returns null for a missing, non-directory or unreadable path; this guard
            // makes such a folder simply add nothing.
            if (files == null) {
                return;
            }

            for (File file : files) {
                if (isCancelled()) {
                    return;
                }
                // Names starting with a dot are skipped for files and directories alike, and
                // hidden directories are not walked.
                if (file.getName().startsWith(".")) {
                    // do not scan this folder !
                    continue;
                }

                if (file.isDirectory()) {
                    scanFolder(file);
                } else {
                    publishProgress(fileToItem(file));
                }
            }
        }

        private Item fileToItem(File file) {
            // The id comes from File.hashCode, which is derived from the path, so two different
            // files can share an id. Both date fields use the file's last-modified time.
            Item item = new Item(file.hashCode(), -99, -99, 0);
            String name = JamStorageManager.getCleanName(file.getName());

            item.setName(name);
            item.setSize(file.length());
            item.setContentType(JamUtils.getMimeTypeForFile(file));
            item.setCreationDate(new Date(file.lastModified()));
            item.setLastModifDate(new Date(file.lastModified()));
            item.setPath(file.getAbsolutePath());
            item.setUserId(OperationServiceV2.getInstance().getActualUser().getUserId());

            return item;
        }

        @Override
        protected void onProgressUpdate(Item... values) {
            for (Item item : values) {
                adapter.addItem(item);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing currentTask marks the scan as done, and the saved selection is reapplied to
            // the items found.
            dialog.dismiss();
            currentTask = null;
            loadSavedSelection();
            Log.w(LOGTAG, "Post execute");
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            dialog.dismiss();
            Log.w(LOGTAG, "Cancelled");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dialog.dismiss();
        };

    }

    /**
     * Orders folders before files, then by case-insensitive name. For example a folder "b" comes
     * before a file "A.txt", and the files "apple" and "Banana" sort as apple, then Banana.
     */
    public class ItemNameComparator implements Comparator<Item> {
        private final String name;

        public ItemNameComparator(Context context) {
            name = context.getString(R.string.NAME_SORT);
        }

        @Override
        public int compare(Item lhs, Item rhs) {
            int compareValue = 0;

            if (lhs.isFolder() && !rhs.isFolder()) {
                compareValue = -1;
            } else if (!lhs.isFolder() && rhs.isFolder()) {
                compareValue = 1;
            } else {
                compareValue = lhs.getName().compareToIgnoreCase(rhs.getName());
            }
            return compareValue;
        }

        /**
         * The spinner shows this string as the option's label.
         */
        public String toString() {
            return name;
        };
    }

    public class ItemSizeComparator implements Comparator<Item> {
        private final String name;

        public ItemSizeComparator(Context context) {
            name = context.getString(R.string.SIZE);
        }

        @Override
        public int compare(Item lhs, Item rhs) {
            // Largest first: compare(5, 10) returns 1, so the 5-byte item comes after the 10-byte
            // one. It uses comparisons rather than subtracting sizes, so large values cannot
            // overflow the int result.
            int compareValue = rhs.getSize() > lhs.getSize() ? 1 : (rhs.getSize() < lhs.getSize() ? -1 : 0);

            return compareValue;

        }

        public String toString() {
            return name;
        };
    }

    public class ItemImportDateComparator implements Comparator<Item> {
        private final String name;
        private final String savedName;

        public ItemImportDateComparator(Context context) {
            name = context.getString(R.string.IMPORT_DATE_SORT);
            savedName = context.getString(R.string.SAVE_DATE);
        }

        @Override
        public int compare(Item lhs, Item rhs) {

            // Newest creation date first, because rhs is compared against lhs.
            int compareValue = rhs.getCreationDate().compareTo(lhs.getCreationDate());

            return compareValue;
        }

        public String toString() {
            String val;
            // The label depends on the folder on screen when the spinner draws it, so in the saved
            // folder the option is labelled as the save date.
            if (actualFolder != null && actualFolder.isSavedItem()) {
                val = savedName;
            } else {
                val = name;
            }
            return val;
        };
    }

}
