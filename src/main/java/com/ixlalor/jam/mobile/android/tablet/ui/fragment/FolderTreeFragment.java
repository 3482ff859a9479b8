/*
 * Shows the signed-in user's folders as an expandable tree, tracks the open folder with a
 * back-navigation history, and asks the hosting activity to load each folder that is opened.
 * onCreate builds the tree state either fresh from the user's root item or from the saved bundle.
 * onCreateView binds a TreeAdapter to that state, and onStart picks the first folder to show.
 * openFolder is the central path: it updates the history and actualFolder, inserts any missing
 * ancestors, adds subfolders and expands the node, then calls GlobalActivity.loadFolder. The
 * activity later calls folderLoaded with the folder's contents so the node's children can be
 * replaced.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.PostOffice;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.JamActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

/**
 * Between onStart and onStop it listens for MSG_SUB_CAT_GO_TO_FOLDER messages from the activity's
 * PostOffice.
 */
public class FolderTreeFragment extends SherlockFragment implements PostOffice.MessageListener {

    /**
     * Set in onAttach; isCacheDisabled and the PostOffice registration depend on it.
     */
    private JamActivity activity;

    /**
     * Stays null until the first folder is opened; openFolder compares against it with equals.
     */
    private Item actualFolder;

    private TreeViewList listView;

    private InMemoryTreeStateManager<Item> treeStateManager;

    /**
     * Used as a stack with the most recent folder at the head: openFolder pushes with addFirst,
     * backToPreviousFolder pops with poll, and goToParentFolder only peeks.
     */
    private LinkedList<Item> history;

    /**
     * With an empty history, the first back press shows a toast and returns true, and the second
     * returns false so the caller may exit; any successful pop clears it.
     */
    private boolean nextBackExit = false;

    /**
     * The cast throws ClassCastException unless the host activity is a JamActivity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (JamActivity) activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tree is built only when no state manager exists yet.
        if (savedInstanceState == null) {
            if (treeStateManager == null) {
                setTreeContent();
            }
        } else {
            // The restored tree keeps its nodes, but the two special top-level names are re-read
            // from resources so they follow the current configuration.
            treeStateManager = (InMemoryTreeStateManager<Item>) savedInstanceState.getSerializable("treeManager");
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("history");
            history = new LinkedList<Item>();
            // Each array entry is cast back to Item, matching how onSaveInstanceState stored the
            // history.
            for (Parcelable parcelable : parcelables) {
                history.add((Item) parcelable);
            }
            actualFolder = (Item) savedInstanceState.getSerializable("actualFolder");
            List<Item> rootItem = treeStateManager.getChildren(null);
            for (Item item : rootItem) {
                if ("DOWNLOADSFOLDER".equals(item.getContentType())) {
                    item.setName(getString(R.string.SAVED_FILES));
                } else if ("ROOTFOLDER".equals(item.getContentType())) {
                    item.setName(getString(R.string.DEFAULT_ROOT_NAME));
                }
            }
            // Refresh so the list redraws the renamed top-level entries.
            treeStateManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The top level is built as the root, then optionally the downloads folder placed before it
     * and the sync folder after it; the history is also reset here.
     */
    private void setTreeContent() {
        User actualUser = OperationServiceV2.getInstance().getActualUser();
        history = new LinkedList<Item>();
        treeStateManager = new InMemoryTreeStateManager<Item>();
        Item rootItem = actualUser.getRootItem();

        // Add root folder which has a null parent
        treeStateManager.addAfterChild(null, rootItem, null);

        if (!isCacheDisabled()) {
            // Add the downloads folder
            Item downloadFolder = new Item(-99L, -99L, 0L, actualUser.getUserId());
            downloadFolder.setName(getString(R.string.SAVED_FILES));
            downloadFolder.setContentType("DOWNLOADSFOLDER");
            downloadFolder.setFolder(true);

            treeStateManager.addBeforeChild(null, downloadFolder, null);
        }

        // Under the pack flag it walks root, then the MYFILEFOLDER child, then that folder's
        // MYFOLDERSYNC child. If any level is missing it returns early and leaves only the entries
        // added above.
        if (Configuration.isPackFnac()) {
            int rootFolderVisibility = getActivity().getIntent().getIntExtra("SELECT_ROOT_FOLDER", 0);
            // An intent extra of 3 makes the sync folder the initial actualFolder, so onStart
            // opens it instead of the root.
            boolean selectSyncFolder = rootFolderVisibility == 3;
            List<Item> folder = DAOFactory.getItemDAO().getFoldersWithParent(actualUser.getRootItem());
            if (folder.isEmpty()) {
                return;
            }
            Item myFiles = null;
            for (Item item : folder) {
                if ("MYFILEFOLDER".equals(item.getContentType())) {
                    myFiles = item;
                    break;
                }
            }
            if (myFiles == null) {
                return;
            }
            folder = DAOFactory.getItemDAO().getFoldersWithParent(myFiles);
            if (folder.isEmpty()) {
                return;
            }
            for (Item item : folder) {
                if ("MYFOLDERSYNC".equals(item.getContentType())) {
                    // The sync folder is added as a top-level node; openFolder and folderLoaded
                    // filter it out of child lists under the same flag, so it is not shown twice.
                    treeStateManager.addAfterChild(null, item, null);
                    if (selectSyncFolder) {
                        this.actualFolder = item;
                    }
                    return;
                }
            }
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.folder_tree, container, false);
        listView = (TreeViewList) rootView.findViewById(R.id.folderTree);
        // The adapter is given 20 as the number of levels it indents.
        listView.setAdapter(new TreeAdapter(getActivity(), treeStateManager, 20));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // While a go-to-folder message is pending, the default selection is skipped. onMessageReceived
        // opens and highlights that message's folder instead.
        if (!activity.getJamPostOffice().hasPendingMessages(JamActivity.MSG_SUB_CAT_GO_TO_FOLDER)) {
            // With no folder yet, the root is opened. Because actualFolder is still null, nothing
            // is pushed onto the history. A restored folder is reopened without being recorded in
            // the history.
            if (actualFolder == null) {
                folderSelected(OperationServiceV2.getInstance().getActualUser().getRootItem());
            } else {
                highlithFolderItem(actualFolder);
                openFolder(actualFolder, false);
            }
        }
        ((JamActivity) getActivity()).getJamPostOffice().registerMessageListener(this,
                JamActivity.MSG_SUB_CAT_GO_TO_FOLDER);
    }

    /**
     * Unregistering here pairs with the registration in onStart, so no messages arrive while the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((JamActivity) getActivity()).getJamPostOffice().unregisterMessageListener(this);
    }

    @Override
    public void onMessageReceived(PostOffice.Message message) {
        if (message.type == JamActivity.MSG_SUB_CAT_GO_TO_FOLDER) {
            // The message data must be an Item. openFolder runs first so the node exists in the
            // tree before it is highlighted.
            Item item = (Item) message.data;
            openFolder(item, true);
            highlithFolderItem(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("treeManager", treeStateManager);
        outState.putParcelableArray("history", history.toArray(new Item[history.size()]));
        outState.putSerializable("actualFolder", actualFolder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false for a negative-id folder or a top-level node, whose parent is null. If the
     * parent is already the head of the history, it goes back instead of pushing. For example,
     * opening A then its child B gives history [A]; going up from B pops A and leaves the history
     * empty.
     */
    public boolean goToParentFolder() {
        if (actualFolder.getItemId() < 0) {
            return false;
        }
        Item item = treeStateManager.getParent(actualFolder);
        if (item != null) {
            Item poll = history.peek();
            if (poll == null || !poll.equals(item)) {
                highlithFolderItem(item);
                openFolder(item, true);
            } else {
                backToPreviousFolder();
            }
            return true;
        }
        return false;
    }

    /**
     * Pops entries until it finds one still in the tree, skipping folders that were removed when
     * their parent's children were replaced. The folder is then opened with addToHistory false, so
     * it is not pushed again.
     */
    public boolean backToPreviousFolder() {
        Item poll = null;
        boolean success = false;
        do {
            poll = history.poll();
            if (poll != null) {
                nextBackExit = false;
            } else {
                if (!nextBackExit) {
                    nextBackExit = true;
                    Toast.makeText(getActivity(), R.string.BACK_ONE_MORE_TIME_TO_EXIT, Toast.LENGTH_SHORT).show();
                    success = true;
                }
                return success;
            }
        } while (!treeStateManager.isInTree(poll));
        actualFolder = poll;
        highlithFolderItem(poll);
        openFolder(poll, false);
        success = true;
        return success;
    }

    public void folderSelected(Item folder) {
        highlithFolderItem(folder);
        openFolder(folder, true);
    }

    /**
     * If the item is not visible, its collapsed ancestors are expanded first so it gets a list
     * position.
     */
    private void highlithFolderItem(Item item) {
        int indexOf = treeStateManager.getVisibleList().indexOf(item);
        if (indexOf < 0) {
            expandParentNode(item);
            indexOf = treeStateManager.getVisibleList().indexOf(item);
        }
        listView.setItemChecked(indexOf, true);
    }

    /**
     * Recurses to the highest hidden ancestor, then expands each level on the way back down.
     */
    private void expandParentNode(Item item) {
        Item parent = treeStateManager.getParent(item);
        if (!treeStateManager.getNodeInfo(parent).isVisible()) {
            expandParentNode(parent);
        }
        treeStateManager.expandDirectChildren(parent);
    }

    /**
     * Called with a folder's full listing. It keeps only subfolders, excluding the sync folder
     * under the pack flag, and replaces the node's children with them, then re-checks the folder's
     * row if its position changed.
     */
    public void folderLoaded(Item folder, List<Item> list) {
        ArrayList<Item> subFolders = new ArrayList<Item>();
        for (Item item : list) {
            if (item.isFolder() && (!Configuration.isPackFnac() || !"MYFOLDERSYNC".equals(item.getContentType()))) {
                subFolders.add(item);
            }
        }
        treeStateManager.updateNodeChildrenWithNewChildren(folder, subFolders);

        int indexOf = treeStateManager.getVisibleList().indexOf(folder);
        if (indexOf > 0 && listView.getCheckedItemPosition() != indexOf) {
            listView.setItemChecked(indexOf, true);
        }
    }

    /**
     * Reopening the current folder with addToHistory true only toggles its expansion and returns
     * without loading anything.
     */
    private void openFolder(Item item, boolean addToHistory) {
        if (addToHistory) {
            if (actualFolder != null && actualFolder.equals(item)) {
                TreeNodeInfo<Item> itemInfo = treeStateManager.getNodeInfo(item);
                if (itemInfo.isWithChildren()) {
                    if (itemInfo.isExpanded()) {
                        treeStateManager.collapseChildren(item);
                    } else {
                        treeStateManager.expandDirectChildren(item);
                    }
                }
                return;
            }
            // The folder being left is pushed so back can return to it.
            if (actualFolder != null) {
                // Insert the old last folder for back button.
                history.addFirst(actualFolder);
            }
            actualFolder = item;
        }
        // Folders reached from outside the tree, such as by a go-to-folder message, are linked in
        // by walking up through the DAO to the first ancestor already in the tree, then adding
        // nodes top-down. For example, for C under B under A under Root, listItem becomes [C,B,A];
        // A is added under Root, B under A, then C under B.
        if (!treeStateManager.isInTree(item)) {
            LinkedList<Item> listItem = new LinkedList<Item>();
            Item parent = item;
            do {
                listItem.add(parent);
                parent = DAOFactory.getItemDAO().getParentItem(parent);
            } while (!treeStateManager.isInTree(parent));
            Item element = listItem.size() == 0 ? null : listItem.removeLast();
            while (element != null) {
                treeStateManager.addAfterChild(parent, element, null);
                parent = element;
                element = listItem.size() == 0 ? null : listItem.removeLast();
            }
        }
        TreeNodeInfo<Item> itemInfo = treeStateManager.getNodeInfo(item);
        // Subfolders come from the DAO only for a non-saved node with no children yet;
        // folderLoaded replaces them once the activity has the real listing.
        if (!item.isSavedItem() && !itemInfo.isWithChildren()) {
            List<Item> folders = DAOFactory.getItemDAO().getFoldersWithParent(item);
            for (Item item2 : folders) {
                if (!Configuration.isPackFnac() || !"MYFOLDERSYNC".equals(item2.getContentType())) {
                    treeStateManager.addAfterChild(item, item2, null);
                }
            }
        }
        treeStateManager.expandDirectChildren(item);
        ((GlobalActivity) getActivity()).loadFolder(item, addToHistory);
    }

    /**
     * Renders each node as a TextView with a type icon and routes row clicks into openFolder.
     */
    private class TreeAdapter extends AbstractTreeViewAdapter<Item> {

        /**
         * The checked row index is saved before a collapse clears the choices, then restored
         * afterwards if that index still exists in the shorter list.
         */
        private int checkedItemPosition;

        private final int iconSize;

        public TreeAdapter(Activity activity, TreeStateManager<Item> treeStateManager, int numberOfLevels) {
            super(activity, treeStateManager, numberOfLevels);
            iconSize = (int) activity.getResources().getDimension(R.dimen.default_icon_size);
        }

        @Override
        protected void treeWillCollapse() {
            super.treeWillCollapse();
            checkedItemPosition = listView.getCheckedItemPosition();
            listView.clearChoices();
        }

        @Override
        protected void treeDidCollapse() {
            super.treeDidCollapse();
            if (checkedItemPosition >= 0 && listView.getCount() > checkedItemPosition) {
                listView.setItemChecked(checkedItemPosition, true);
            }
        }

        @Override
        public void handleItemClick(View view, Object id) {
            openFolder((Item) id, true);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the Item's hashCode, so a row keeps its id while items move
            // position.
            return getTreeId(position).hashCode();
        }

        @Override
        public View getNewChildView(TreeNodeInfo<Item> treeNodeInfo) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View initialView = inflater.inflate(R.layout.folder_tree_item, null);
            return updateView(initialView, treeNodeInfo);
        }

        @Override
        public View updateView(View view, TreeNodeInfo<Item> treeNodeInfo) {
            Item item = treeNodeInfo.getId();
            TextView viewItem = (TextView) view;
            Drawable drawable = getActivity().getResources().getDrawable(UiUtils.getMediumIconForItem(item));
            drawable.setBounds(0, 0, iconSize, iconSize);
            viewItem.setText(item.getName());
            viewItem.setCompoundDrawables(drawable, null, null, null);
            return view;
        }
    }

    /**
     * Reads the activity field, so it is only valid after onAttach; setTreeContent calls it from
     * onCreate, which comes later.
     */
    public boolean isCacheDisabled() {
        return SecurityPolicyManager.getInstance(activity).isPolicyEnable("POLICY_NO_CACHE");
    }

}
