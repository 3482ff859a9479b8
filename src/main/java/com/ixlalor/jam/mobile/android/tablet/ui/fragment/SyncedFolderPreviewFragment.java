/*
 * Shows a dialog listing the direct children of one synced folder from the item cache, and lets
 * the user preview or open file rows. The folder arrives as the Parcelable "folder" argument.
 * onCreateView reads it and fills the list, and onActivityCreated later uses it for the dialog
 * title, so that order of calls matters. The hooks for finished item actions do nothing, so the
 * list is not reloaded after such actions.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.dao.ItemCacheService;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.ui.PreviewItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ItemListAdapter;

import java.io.Serializable;
import java.util.List;

public class SyncedFolderPreviewFragment extends ItemActionsFragment implements AdapterView.OnItemClickListener {

    private ItemListAdapter adapter;
    /**
     * Set in onCreateView and read afterwards for the dialog title.
     */
    private Item folder;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.simple_listview, container, false);
        final ListView listView = (ListView) root.findViewById(android.R.id.list);

        folder = getArguments().getParcelable("folder");

        // The list is loaded once when the view is created and is not refreshed while the dialog
        // stays open.
        final List<Item> items = ItemCacheService.getInstance().listItemsWithParent(folder, false);

        adapter = new ItemListAdapter(getActivity(), R.layout.simple_popup_file_list_item);
        adapter.clearAndFillWithItems(items);

        listView.setAdapter(adapter);
        // The empty view appears when the folder has no cached children.
        listView.setEmptyView(root.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is only non-null when the fragment is shown as a dialog, which is how the
        // synced-folder list opens it; the title reads the folder label, " : ", then the folder
        // name.
        getDialog().setTitle(getString(R.string.FOLDER) + " : " + folder.getName());
    }

    /**
     * These hooks are part of the ItemActionsFragment contract; this read-only list has nothing to
     * update.
     */
    @Override
    void notifyItemsStateChanged() {
        // Do nothing.

    }

    @Override
    void onDeleteItemsFinished(final Item[] items) {
        // Do nothing.

    }

    @Override
    void onModifyItemFormFinished(final String fileName, final Item item) {
        // Do nothing.

    }

    @Override
    void onRenameItemFinished(final Item item) {
        // Do nothing.

    }

    @Override
    void onLockItemsFinished(final Item[] items) {
        // Do nothing.

    }

    @Override
    void onUnlockItemsFinished(final Item[] items) {
        // Do nothing.

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The policy is read on each click, so a change applies without reopening the dialog.
        final boolean thirdAppForbiden = SecurityPolicyManager.getInstance(getActivity()).isPolicyEnable(
                "POLICY_NO_THIRD_APP");
        final Item item = adapter.getItem(position);
        // Folder rows do nothing, and every row does nothing while third-party apps are forbidden
        // by the policy.
        if (!item.isFolder()) {
            if (!thirdAppForbiden) {
                visualizeItem(item);
            }
        }

    }

    /**
     * Open a preview activity to show the item. If no preview is available for the file then open it with
     * {@link #openItem}.
     * 
     * @param item
     *            item to open.
     */
    protected void visualizeItem(final Item item) {
        // With a preview available, the item and its parent folder are sent as Serializable extras
        // under "item" and "folder"; otherwise the base class's openItem handles the file.
        if (PreviewItemActivity.isItemPreviewAvailable(item)) {
            final Intent intent = new Intent(getActivity(), PreviewItemActivity.class);
            intent.putExtra("item", (Serializable) item);
            intent.putExtra("folder", (Serializable) ItemCacheService.getInstance().getParentItem(item));
            startActivity(intent);
        } else {
            openItem(item);
        }
    }
}
