/*
 * Shows the user's synced folders as an expandable tree and drives synchronization from it. On
 * start the fragment registers one local broadcast receiver for the sync-started, sync-finished
 * and preparation-finished events, rebuilds the tree from the item cache, and listens to cache
 * changes so it can rebuild again. On stop it unregisters both and keeps the expanded nodes, so
 * the next rebuild restores them. Checking rows opens a contextual action mode that can unsync,
 * toggle temporary disabling, or sync the selection. A sync asks for confirmation on a mobile
 * connection, starts a preparation and shows a blocking dialog; the preparation-finished broadcast
 * dismisses that dialog and then offers the final confirmation.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.LocalBroadcastManager;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.SyncTreeAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.polidea.treeview.InMemoryTreeStateManager;

/**
 * Fragment that list alls synced folders.
 * 
 */
public class SyncedFolderListFragment extends SherlockListFragment implements ItemCacheService.ItemCacheListener,
        SyncTreeAdapter.SyncTreeListener {
    private static final String TAG = "SyncedFolderListFragment";

    /**
     * Host activity, stored in onAttach; the cast there means this fragment can only be attached
     * to a GlobalActivity, otherwise a ClassCastException is thrown.
     */
    private GlobalActivity activity;
    /** Local receiver */
    private BroadcastReceiver broadcastReceiver;
    /** Adapter */
    private SyncTreeAdapter adapter;
    /** Tree states manager */
    private InMemoryTreeStateManager<Item> treeStateManager;
    /** Dialog */
    private ProgressDialog preparationDialog;
    /** Current selection edition action mode. Can be <code>null</code> if no selection is active. */
    private ActionMode selectionActionMode;

    /**
     * Key under which onSaveInstanceState stores its flag in the saved-state bundle.
     */
    private static final String SYNC_STARTED_FORGROUND = "sync_started_forground";

    /**
     * Banner shown while a sync runs; it is looked up in onCreateView, so onSyncStarted and
     * onSyncFinished must not run before the view exists.
     */
    private View layoutSyncRunning;
    /**
     * Snapshot of expanded tree nodes taken in onStop; loadSyncedFolders uses it once and then
     * clears it, otherwise it reads the expansion from the tree state manager.
     */
    private List<Item> expandedItems;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = (GlobalActivity) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu holds the sync-all and cancel-sync actions built in
        // onCreateOptionsMenu.
        this.setHasOptionsMenu(true);

        // Created once per fragment, registered in onStart and unregistered in onStop, so it only
        // reacts while the fragment is started.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Every handled broadcast can change whether a sync is running, so the menu is
                // rebuilt to swap the sync-all and cancel items.
                activity.invalidateOptionsMenu();
                final String action = intent.getAction();
                if ("com.odrive.jam.SYNC_STARTED".equals(action)) {
                    onSyncStarted();
                } else if ("com.odrive.jam.SYNC_FINISHED".equals(action)) {
                    onSyncFinished();
                    // Missing extras count as success; only an explicit false "succesfull" flag
                    // shows the canceled toast.
                    if (intent.getExtras() == null || intent.getExtras().getBoolean("succesfull")) {
                        UiUtils.showToast(activity, getString(R.string.SYNCHO_FINISHED));
                    } else {
                        UiUtils.showToast(activity, getString(R.string.SYNCHRO_CANCELED));
                    }
                } else if ("com.odrive.jam.SYNC_PREPARATION_FINISHED".equals(action)) {
                    // Finishing the preparation also hides the banner and re-enables the list.
                    onSyncFinished();
                    // The confirmation step runs only while this fragment's own preparation dialog
                    // is still showing; a preparation without that dialog just re-enables the
                    // list.
                    if (preparationDialog != null && preparationDialog.isShowing()) {

                        preparationDialog.dismiss();
                        // Clearing the field stops a repeated broadcast from showing the
                        // confirmation a second time.
                        preparationDialog = null;
                        // Show confirm dialog
                        if (intent.hasExtra("extra_sync_prepare_infos")) {
                            // The infos carry the count of files to sync: zero gives a plain
                            // alert, any other count opens the dialog where the user commits to
                            // the sync.
                            final SynchronizationServiceHelper.SyncInfos infos = (SynchronizationServiceHelper.SyncInfos) intent
                                    .getSerializableExtra("extra_sync_prepare_infos");
                            // Nothing to synchronize
                            if (infos.nbFilesToSync == 0)

                            {
                                UiUtils.showAlertDialog(activity, context.getString(R.string.NOTHONG_TO_SYNC));
                            } else {
                                SynchronizationServiceHelper.showConfirmSynchroDialog(activity, infos);
                            }

                        }
                    }
                }
            }
        };

        // The state manager holds the parent/child structure and the expansion state that the
        // adapter renders.
        treeStateManager = new InMemoryTreeStateManager<>();
        adapter = new SyncTreeAdapter(activity, treeStateManager, 20);
        // The adapter reports checked-row changes to onItemSelectionChanged and row clicks to
        // onItemClick.
        adapter.setSyncTreeListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.synced_folder_list, container, false);
        layoutSyncRunning = root.findViewById(R.id.layoutSyncRunning);
        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setListAdapter(adapter);

        // The list view keeps no choice state; selection lives in the adapter's checked items.
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // One receiver is registered under three filters; the single unregisterReceiver call in
        // onStop removes all three.
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver,
                new IntentFilter("com.odrive.jam.SYNC_STARTED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver,
                new IntentFilter("com.odrive.jam.SYNC_FINISHED"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver,
                new IntentFilter("com.odrive.jam.SYNC_PREPARATION_FINISHED"));
        loadSyncedFolders();
        // The tree is loaded before cache listening starts, and later cache changes trigger
        // further rebuilds.
        ItemCacheService.getInstance().registerItemCacheListener(this);

        // Broadcasts sent while the fragment was stopped were never received, so the stored
        // running flag sets the banner and list state on each start.
        final SharedPreferences preference = activity.getSharedPreferences("IXLALOR_JAM_PREF", 0);
        final boolean singleSyncRunning = preference.getBoolean("PREF_SYNC_RUNNING", false);
        if (singleSyncRunning) {
            onSyncStarted();
        } else {
            onSyncFinished();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the dialog here also means a preparation that finishes later shows no
        // confirmation through this fragment.
        if (preparationDialog != null) {
            preparationDialog.dismiss();
            preparationDialog = null;
        }
        ItemCacheService.getInstance().unregisterItemCacheListener(this);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);

        // Taken on each stop so the rebuild in the next onStart can re-expand the same nodes.
        expandedItems = treeStateManager.getExpandedItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always writes true, whatever the sync state.
        outState.putBoolean(SYNC_STARTED_FORGROUND, true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sync_global_menu, menu);
        // When offline, sync-all stays visible but is disabled and the cancel item is left as
        // inflated. When online, exactly one of sync-all and cancel is visible, depending on
        // whether a sync is running.
        if (!activity.isInternetReachable()) {
            final MenuItem menuSyncAll = menu.findItem(R.id.menu_sync_all);
            if (menuSyncAll != null) {
                menuSyncAll.setEnabled(false);
            }
        } else {
            final boolean isSyncContentRunning = SynchronizationServiceHelper.isSyncRunning(activity);

            final MenuItem menuSyncAll = menu.findItem(R.id.menu_sync_all);
            if (menuSyncAll != null) {
                menuSyncAll.setVisible(!isSyncContentRunning);
            }
            final MenuItem menuCancelSync = menu.findItem(R.id.menu_cancel_sync);
            if (menuCancelSync != null) {
                menuCancelSync.setVisible(isSyncContentRunning);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (R.id.menu_sync_all == item.getItemId()) {
            // A null selection means every synced folder; see executeSync.
            startSyncingItems(null);
            System.out.println(OperationServiceV2.getInstance());
        } else if (R.id.menu_cancel_sync == item.getItemId()) {
            SynchronizationServiceHelper.cancelSync(activity);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Callbacks for the contextual mode that onItemSelectionChanged starts when the first row is
     * checked.
     */
    private final ActionMode.Callback syncSelectionActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // onPrepareActionMode runs again on each invalidate, so inflating only into an empty
            // menu keeps the items from being added twice.
            if (menu.size() == 0) {
                final com.actionbarsherlock.view.MenuInflater inflater = activity.getSupportMenuInflater();
                inflater.inflate(R.menu.sync_selection_menu, menu);
            }
            if (!activity.isInternetReachable()) {
                final MenuItem menuSync = menu.findItem(R.id.menu_sync);
                if (menuSync != null) {
                    menuSync.setEnabled(false);
                }
            }

            return true; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // Checked items are read before mode.finish(), because finishing runs
            // onDestroyActionMode, which clears the selection; the background tasks keep this
            // array.
            Item[] items = adapter.getCheckedItems();
            if (R.id.menu_unsync == item.getItemId()) {
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog progressDialog;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = UiUtils.showLoadingDialog(activity, getString(R.string.SETTING_PARAMETERS));
                    }

                    @Override
                    protected Void doInBackground(final Void... params) {
                        // Select root item
                        final ArrayList<Item> toUnsyncItems = new ArrayList<Item>();
                        // Keeps only items whose direct parent is not also selected, so a selected
                        // subtree is handled through its top folder. Example: A (id 1) and B (id
                        // 2, parent 1) keep only A. Only the direct parent is checked: A (id 1)
                        // with grandchild C (parent 2, folder 2 not selected) keeps both.
                        for (final Item item : items) {
                            final long parentId = item.getParentId();
                            boolean isRoot = true;
                            for (final Item item2 : items) {
                                if (item2.getItemId() == parentId) {
                                    isRoot = false;
                                    break;
                                }
                            }
                            if (isRoot) {
                                toUnsyncItems.add(item);
                            }
                        }

                        for (final Item item : toUnsyncItems) {
                            try {
                                // Failures are only logged here, and the user gets no message,
                                // unlike the disable branch.
                                ItemCacheService.getInstance().enabledSync(item, false);
                            } catch (ItemCacheService.ItemInSyncTemporaryDisabledException e) {
                                Log.w(TAG, e);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        progressDialog.dismiss();
                    }
                }.execute((Void) null);
            } else if (R.id.menu_disable_sync == item.getItemId()) {
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog progressDialog;
                    // Filled on the background thread and read in onPostExecute, which AsyncTask
                    // runs after doInBackground has returned.
                    List<Item> failedItems = new ArrayList<Item>();

                    @Override
                    protected void onPreExecute() {
                        progressDialog = UiUtils.showLoadingDialog(activity, getString(R.string.SETTING_PARAMETERS));
                    }

                    @Override
                    protected Void doInBackground(final Void... params) {
                        // Select root item

                        final ArrayList<Item> toUnsyncItems = new ArrayList<Item>();
                        for (final Item item : items) {
                            final long parentId = item.getParentId();
                            boolean isRoot = true;
                            for (final Item item2 : items) {
                                if (item2.getItemId() == parentId) {
                                    isRoot = false;
                                    break;
                                }
                            }
                            if (isRoot) {
                                toUnsyncItems.add(item);
                            }
                        }

                        for (final Item item : toUnsyncItems) {
                            try {
                                // Acts as a toggle per top item: a folder already temporarily
                                // disabled is re-enabled, and any other folder is disabled.
                                ItemCacheService.getInstance().temporaryDisableSync(item,
                                        item.getSyncStatus() != Item.SynchronizationStatus.TEMPORARY_DISABLED);
                            } catch (final ItemCacheService.ItemInSyncTemporaryDisabledException e) {
                                Log.w(TAG, e);
                                failedItems.add(item);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {
                        progressDialog.dismiss();
                        if (!failedItems.isEmpty()) {
                            // Names are joined with ", " and setLength trims the last separator,
                            // e.g. "Docs, Photos, " becomes "Docs, Photos"; the list is known to
                            // be non-empty here.
                            StringBuilder builder = new StringBuilder(getString(R.string.CANT_MODIFY_SYNC_ON));
                            for (final Item item : failedItems) {
                                builder.append(item.getName());
                                builder.append(", ");
                            }
                            builder.setLength(builder.length() - 2);
                            builder.append(".\n\n");
                            builder.append(getString(R.string.CHECK_FOLDERS_NOT_IN_TEMP_DISABLED));
                            UiUtils.showAlertDialog(activity, builder.toString());
                        }
                    }
                }.execute((Void) null);
            } else if (R.id.menu_sync == item.getItemId()) {
                // The whole selection is passed on without the top-item reduction used by the
                // other two actions.
                startSyncingItems(items);
            }
            // Finishing closes the mode and clears the selection; the tasks above work on the
            // array captured earlier.
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            if (adapter.getCheckedItems().length > 0) {
                adapter.clearSelection();
            }
            // Cleared so that the next checked row starts a fresh action mode.
            selectionActionMode = null;
        }
    };

    @Override
    public void onItemSelectionChanged(final SyncTreeAdapter adapter) {
        final Item[] selectedItems = adapter.getCheckedItems();
        // Manager the action menu
        if (selectedItems.length == 0) {
            if (selectionActionMode != null) {
                // Finishing also runs onDestroyActionMode, which clears the field as well.
                selectionActionMode.finish();
                selectionActionMode = null;
            }
        } else {
            if (selectionActionMode == null) {
                // The mode is started once per selection; later changes only update the title and
                // invalidate it.
                selectionActionMode = activity.startActionMode(syncSelectionActionModeCallback);
            }
            // The title is the count followed by the localized label, e.g. 3 checked rows give "3
            // " and the label text.
            selectionActionMode.setTitle(selectedItems.length + " " + getString(R.string.SELECTED_FILES));
            // Invalidating reruns onPrepareActionMode, which checks connectivity again for the
            // sync action.
            selectionActionMode.invalidate();
        }

    }

    @Override
    public void onItemClick(final SyncTreeAdapter treeAdapter, final Item item) {
        showFolderContent(item);

    }

    // Item listener implementation

    @Override
    public void onFolderContentHasChanged(final long folderId) {
        // Reload all synced folders
        loadSyncedFolders();
    }

    @Override
    public void onItemsHasChanged(final Item... items) {
        // Only folder changes matter because the tree shows folders; one rebuild covers any number
        // of changed folders.
        for (final Item item : items) {
            if (item.isFolder()) {
                loadSyncedFolders();
                break;
            }
        }
    }

    /**
     * The dialog is indeterminate and cannot be canceled by back or outside touch. It closes
     * through its cancel button, the preparation-finished broadcast, or onStop.
     */
    private void showSyncPreparationDialog() {
        preparationDialog = new ProgressDialog(activity);
        preparationDialog.setCancelable(false);
        preparationDialog.setTitle(R.string.app_name);
        preparationDialog.setIndeterminate(true);
        preparationDialog.setMessage(getString(R.string.PREPARING_SYNCHRO));
        preparationDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Asks the sync service to cancel; the button press itself closes the
                        // dialog.
                        SynchronizationServiceHelper.cancelSync(activity);
                    }
                });
        preparationDialog.show();
    }

    /**
     * Rebuilds the whole tree from the cache and then re-expands the nodes that were open before.
     */
    private void loadSyncedFolders() {
        List<Item> expandedNodes;
        // Expansion is captured before adapter.clear() so it can be reapplied to the rebuilt tree;
        // the onStop snapshot wins once after a restart.
        if (expandedItems != null) {
            expandedNodes = expandedItems;
            expandedItems = null;
        } else {
            expandedNodes = treeStateManager.getExpandedItems();
        }
        adapter.clear();
        // Newly added nodes start hidden, so only expanded nodes reveal their children.
        treeStateManager.setVisibleByDefault(false);

        List<Item> items;
        try {
            // A database error yields an empty tree instead of a crash.
            items = ItemCacheService.getInstance().listRootSyncedFolders(
                    OperationServiceV2.getInstance().getActualUser());
        } catch (SQLiteException e) {
            items = new ArrayList<Item>();
        }
        // Top-level synced folders are added with a null parent, and their descendants are added
        // by recursion.
        for (final Item folder : items) {
            adapter.addItem(folder, null);
            // Explore tree
            exploreTree(folder);
        }

        // Nodes missing from the rebuilt tree, such as folders no longer synced, are skipped, and
        // only direct children of each remembered node are expanded.
        for (final Item item : expandedNodes) {
            if (treeStateManager.isInTree(item)) {
                treeStateManager.expandDirectChildren(item);
            }
        }

        adapter.refresh();
    }

    /**
     * Depth-first recursion with one cache query per folder, so the recursion depth follows the
     * folder nesting.
     */
    private void exploreTree(final Item parent) {
        List<Item> childrenFolder = ItemCacheService.getInstance().listSyncedFoldersInWithParent(parent);
        for (final Item folder : childrenFolder) {
            adapter.addItem(folder, parent);
            exploreTree(folder);
        }
    }

    private void onSyncStarted() {
        layoutSyncRunning.setVisibility(View.VISIBLE);
        // The list is disabled while a sync runs, which blocks row clicks in the meantime.
        getListView().setEnabled(false);
    }

    private void onSyncFinished() {
        layoutSyncRunning.setVisibility(View.GONE);
        getListView().setEnabled(true);
    }

    /**
     * On a mobile connection the sync runs only after the user confirms; a null array means all
     * synced folders.
     */
    private void startSyncingItems(final Item[] items) {
        if (AndroidUtils.isConnectedViaMobileNetwork(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.CONFIRM_SYNC_ON_MOBILE_CONNECTION);
            builder.setTitle(R.string.SYNCHRONIZE);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(R.string.SYNCHRONIZE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    executeSync(items);
                }
            });
            builder.show();
        } else {
            executeSync(items);
        }

    }

    /**
     * The preparation runs asynchronously; its result comes back as the preparation-finished
     * broadcast handled in the receiver, which dismisses this dialog.
     */
    private void executeSync(final Item[] items) {
        if (items == null) {
            SynchronizationServiceHelper.startSyncPreparation(activity);
        } else {
            SynchronizationServiceHelper.startSyncPreparation(activity, items);
        }
        showSyncPreparationDialog();
    }

    private void showFolderContent(Item item) {
        SyncedFolderPreviewFragment fragment = new SyncedFolderPreviewFragment();
        Bundle args = new Bundle();
        // The folder goes under the "folder" key, which SyncedFolderPreviewFragment reads in
        // onCreateView.
        args.putParcelable("folder", item);
        fragment.setArguments(args);
        fragment.show(this.getFragmentManager(), "preview");
    }

}
