/*
 * Shows the synced root folders and their subfolders, limited to folders that have an entry in the
 * sync plan passed in the intent, and lets the user tick which ones to sync. onCreate reads the
 * plan and builds the adapter, then loadSyncedFolders walks the hierarchy depth-first through
 * exploreTree, adding nodes, removing those with no files anywhere in their subtree and recording
 * each folder's subtree size in folderSizeMap. Each selection change rebuilds nextSyncInfos from
 * the checked folders and updates the summary text, and OK hands that subset to
 * SynchronizationServiceHelper.confirmSync. If the screen closes without starting the sync and
 * auto sync is enabled, the next auto sync is scheduled.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationIntentService;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.SyncTreeAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeViewList;

/**
 * This activity displays the root folders which can be synced and allows the user to choose the folders to sync.
 * 
 */
public class SyncFullConfirmActivity extends JamActivity implements SyncTreeAdapter.SyncTreeListener {

    private TreeViewList treeListView;
    private InMemoryTreeStateManager<Item> treeStateManager;

    private SyncTreeAdapter adapter;

    private TextView txtViewSyncInfos;

    /**
     * Holds each folder's total size including all its subfolders; exploreTree fills it and the
     * row views read it for their size text.
     */
    private Map<Item, Long> folderSizeMap = new HashMap<Item, Long>();

    /**
     * The full plan from the intent; nextSyncInfos is the part of it that matches the checked
     * folders, and it is what startSyncing sends.
     */
    private SynchronizationServiceHelper.SyncInfos syncInfos;
    private SynchronizationServiceHelper.SyncInfos nextSyncInfos = new SynchronizationServiceHelper.SyncInfos();

    /**
     * Set only by startSyncing; onDestroy reads it to decide whether to reschedule auto sync.
     */
    private boolean syncStarted;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());

        final NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(SynchronizationIntentService.SYNCHRO_NOTIF_ID);

        setContentView(R.layout.full_sync_confirm);
        setTitle(R.string.CONFIRM_SYNCHO);

        treeListView = (TreeViewList) findViewById(android.R.id.list);
        txtViewSyncInfos = (TextView) findViewById(R.id.txtViewSyncInfos);

        // Must not be null: loadSyncedFolders and every row view iterate its foldersToSync without
        // a check.
        syncInfos = (SynchronizationServiceHelper.SyncInfos) getIntent().getSerializableExtra(
                "extra_sync_prepare_infos");

        this.treeStateManager = new InMemoryTreeStateManager<Item>();
        treeStateManager.setVisibleByDefault(true);

        // Rows hide the go-to button and show a size only for folders that have their own plan
        // entry; a folder that appears only as a parent gets no size text.
        adapter = new SyncTreeAdapter(this, treeStateManager, 20) {
            @Override
            public View updateView(final View view, final TreeNodeInfo<Item> info) {
                final View v = super.updateView(view, info);
                final ViewHolder viewHolder = (ViewHolder) v.getTag();

                viewHolder.btnGoTo.setVisibility(View.GONE);
                viewHolder.subInfos.setText(null);

                Item folder = info.getId();
                for (SynchronizationServiceHelper.FolderSyncInfos folderSyncInfos : syncInfos.foldersToSync) {
                    if (folderSyncInfos.folderUniqueId == folder.getUniqueId()) {
                        // Shows the subtree total from folderSizeMap, not just the folder's own
                        // sizeToSync.
                        viewHolder.subInfos.setText(JamUtils.sizeToString(folderSizeMap.get(folder), SyncFullConfirmActivity.this));
                        break;
                    }
                }

                return v;
            }
        };

        treeListView.setAdapter(adapter);
        adapter.setSyncTreeListener(this);

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // startSyncing sets syncStarted before finish so onDestroy skips rescheduling auto
                // sync.
                startSyncing();
                finish();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // The tree has to be filled before selectAll so that every loaded folder is included in
        // the selection.
        loadSyncedFolders();
        adapter.selectAll();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel or back leaves syncStarted false, so the next auto sync is scheduled when auto
        // sync is enabled.
        if (!syncStarted && SynchronizationServiceHelper.isAutoSyncEnabled(this)) {
            SynchronizationServiceHelper.scheduleNextAutoSync(this);
        }
    }

    @Override
    public void onItemClick(SyncTreeAdapter treeAdapter, Item item) {

    }

    @Override
    public void onItemSelectionChanged(SyncTreeAdapter treeAdapter) {
        // Rebuild the subset first so the text reflects the current checks.
        updateNextSyncInfos();

        txtViewSyncInfos.setText(getString(R.string.CONFIRM_SYNC_DETAILS, nextSyncInfos.nbFilesToSync,
                nextSyncInfos.foldersToSync.size(), JamUtils.sizeToString(nextSyncInfos.totalSizeToSync, this)));
    }

    /**
     * Compute next sync infos based on the folders that are checked.
     */
    private void updateNextSyncInfos() {
        // Walks the plan in its own order and keeps each entry whose folder is checked; the break
        // counts an entry at most once. Example: checked entries of 100 and 50 bytes with 3 and 2
        // files give 2 folders, 5 files, 150 bytes.
        Item[] checkedFolders = adapter.getCheckedItems();
        nextSyncInfos = new SynchronizationServiceHelper.SyncInfos();

        for (SynchronizationServiceHelper.FolderSyncInfos folderSyncInfos : syncInfos.foldersToSync) {
            for (Item folder : checkedFolders) {
                if (folder.getUniqueId() == folderSyncInfos.folderUniqueId) {
                    nextSyncInfos.foldersToSync.add(folderSyncInfos);
                    nextSyncInfos.totalSizeToSync += folderSyncInfos.sizeToSync;
                    nextSyncInfos.nbFilesToSync += folderSyncInfos.itemsToSync.size();
                    break;
                }
            }
        }
    }

    private void startSyncing() {
        // Flag first, so the onDestroy that follows finish sees it.
        syncStarted = true;
        SynchronizationServiceHelper.confirmSync(this, nextSyncInfos);
    }

    /**
     * Load the root folders which can be synced.
     */
    private void loadSyncedFolders() {
        adapter.clear();
        List<Item> items = ItemCacheService.getInstance().listRootSyncedFolders(
                OperationServiceV2.getInstance().getActualUser());

        // A root is added only if it has its own plan entry. exploreTree then attaches its
        // subfolders under it, or at top level when the root was not added.
        for (Item folder : items) {
            for (SynchronizationServiceHelper.FolderSyncInfos folderSyncInfos : syncInfos.foldersToSync) {
                if (folderSyncInfos.folderUniqueId == folder.getUniqueId()) {
                    adapter.addItem(folder, null);
                    break;
                }

            }

            ExploreInfos subInfos = exploreTree(folder);
            // A root whose whole subtree has no files to sync is dropped; its size is still
            // recorded.
            if (subInfos.nbFiles == 0 && treeStateManager.isInTree(folder))
                adapter.removeItem(folder);

            folderSizeMap.put(folder, subInfos.size);
        }
        adapter.refresh();
    }

    /**
     * Depth-first sum: the folder's own plan entry supplies its starting size and file count, then
     * each child's totals are added. Children are added to the tree before recursing, so any
     * deeper parent is already in the tree. Example: A with 2 files and 10 bytes, child B with
     * none, grandchild C with 3 files and 30 bytes gives B 3 files and 30 bytes, and A 5 files and
     * 40 bytes.
     */
    private ExploreInfos exploreTree(Item parent) {
        ExploreInfos infos = new ExploreInfos();
        for (SynchronizationServiceHelper.FolderSyncInfos folderSyncInfos : syncInfos.foldersToSync) {
            if (folderSyncInfos.folderUniqueId == parent.getUniqueId()) {
                infos.size += folderSyncInfos.sizeToSync;
                infos.nbFiles = folderSyncInfos.itemsToSync.size();
                break;
            }
        }

        List<Item> childrenFolder = ItemCacheService.getInstance().listSyncedFoldersInWithParent(parent);

        for (Item folder : childrenFolder) {
            if (treeStateManager.isInTree(parent))
                adapter.addItem(folder, parent);
            else
                adapter.addItem(folder, null);

            final ExploreInfos subInfos = exploreTree(folder);

            infos.size += subInfos.size;
            infos.nbFiles += subInfos.nbFiles;
        }

        // Prunes a folder that has no files anywhere in its subtree.
        if (infos.nbFiles == 0 && treeStateManager.isInTree(parent))
            adapter.removeItem(parent);

        folderSizeMap.put(parent, infos.size);
        return infos;
    }

    /**
     * File count and byte total for one folder's subtree.
     */
    private static class ExploreInfos {
        int nbFiles;
        long size;
    }
}
