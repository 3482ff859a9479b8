/*
 * Renders a tree of Item nodes kept by a TreeStateManager as rows with a checkbox, name, last-sync
 * line, sync icon and go-to button, and tracks which items are checked. Toggling a checkbox
 * applies recursively to the item's children in the tree, then refreshes the tree and tells the
 * listener. selectAll and clearSelection do the same in bulk. allItemList records each item passed
 * to addItem so selectAll can check them all. removeItem drops an item and its descendants from
 * both the selection and that list before removing the node.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class SyncTreeAdapter extends AbstractTreeViewAdapter<Item> implements View.OnClickListener {

    public static interface SyncTreeListener {
        public void onItemSelectionChanged(SyncTreeAdapter treeAdapter);

        public void onItemClick(SyncTreeAdapter treeAdapter, Item item);
    }

    /**
     * The same manager is handed to the base class, so both share one tree state.
     */
    private final TreeStateManager<Item> treeStateManager;
    private final Activity activity;
    /**
     * Membership relies on Item's equals and hashCode.
     */
    private final Set<Item> checkedItem = new HashSet<Item>();

    // Keep a list of all items, used by selectAll
    private final List<Item> allItemList = new ArrayList<Item>();

    /**
     * May be null; every callback checks before calling it.
     */
    private SyncTreeListener listener;

    public SyncTreeAdapter(Activity activity, TreeStateManager<Item> treeStateManager,
            int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        this.treeStateManager = treeStateManager;
        this.activity = activity;
    }

    public void setSyncTreeListener(SyncTreeListener listener) {
        this.listener = listener;
    }

    public void addItem(Item item, Item parent) {
        // An item already in the tree is not added again, but it is still appended to allItemList,
        // so the list can hold it more than once.
        if (!treeStateManager.isInTree(item)) {
            treeStateManager.addAfterChild(parent, item, null);
        }
        // Add in all list
        allItemList.add(item);
    }

    public void removeItem(Item item) {
        // The item and its descendants are dropped from checkedItem and allItemList as well.
        forgetItem(item);
        // forgetItem must run first because it reaches descendants through getChildren, which no
        // longer works once the node is gone.
        if (treeStateManager.isInTree(item)) {
            treeStateManager.removeNodeRecursively(item);
        }
    }

    private void forgetItem(Item item) {
        checkedItem.remove(item);
        // removeAll with a singleton drops every copy of the item, where remove would drop only
        // the first.
        allItemList.removeAll(Collections.singleton(item));
        if (treeStateManager.isInTree(item)) {
            for (Item child : treeStateManager.getChildren(item)) {
                forgetItem(child);
            }
        }
    }

    public void selectAll() {
        // Copies every recorded item into the set; repeated entries collapse into one.
        checkedItem.addAll(allItemList);
        notifySelectionChanged();
        // Refresh redraws the rows so each checkbox reads the new set.
        treeStateManager.refresh();
    }

    public void clearSelection() {
        checkedItem.clear();
        notifySelectionChanged();
        treeStateManager.refresh();
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onItemSelectionChanged(this);
        }
    }

    public Item[] getCheckedItems() {
        // The array follows HashSet order, not tree order.
        return checkedItem.toArray(new Item[checkedItem.size()]);
    }

    public int getCheckedItemsCount() {
        return checkedItem.size();
    }

    @Override
    public void handleItemClick(View view, Object id) {
        if (listener != null) {
            // The tree id of a node is its Item, so the cast recovers the clicked item.
            listener.onItemClick(SyncTreeAdapter.this, (Item) id);
        }
    }

    public void clear() {
        allItemList.clear();
        checkedItem.clear();
        treeStateManager.clear();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the Item's hashCode, so equal items share an id.
        return getTreeId(position).hashCode();
    }

    @Override
    public View getNewChildView(TreeNodeInfo<Item> treeNodeInfo) {
        final View viewLayout = getActivity().getLayoutInflater().inflate(
                R.layout.synced_folder_list_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public View updateView(View view, TreeNodeInfo<Item> treeNodeInfo) {
        final Item item = treeNodeInfo.getId();

        // Set the viewholder parts
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) view.findViewById(R.id.txtViewName);
        holder.subInfos = (TextView) view.findViewById(R.id.txtViewSize);
        holder.icon = (ImageView) view.findViewById(R.id.imgIcon);
        holder.checkBox = (CheckBox) view.findViewById(R.id.cbxItem);
        holder.syncStatus = (ImageView) view.findViewById(R.id.imgSyncStatus);
        holder.btnGoTo = view.findViewById(R.id.btnGoTo);
        view.setTag(holder);

        // Update display name
        holder.name.setText(item.getName());
        // If synced, update last synced date
        if (item.isSyncedItem()) {
            if (item.getLastSyncDate() == null) {
                holder.subInfos.setText(R.string.NEVER_SYNCED);
            }
            else {
                holder.subInfos.setText(activity.getString(R.string.LAST_SYNC_ON)
                        + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                                .format(item.getLastSyncDate()));
            }
        }
        // If synced, update sync icon
        if (item.isSyncedItem()) {
            holder.syncStatus.setImageResource(UiUtils.getSyncIconForItem(item));
        }
        else {
            // Clears the icon so a reused row of a synced item does not keep it.
            holder.syncStatus.setImageDrawable(null);
        }

        // Bind the checkbox to the item
        holder.checkBox.setOnClickListener(this);
        // The tag tells the shared onClick handler which item was toggled; this adapter listens to
        // every row's checkbox.
        holder.checkBox.setTag(item);
        // Checked state is always read from checkedItem, so a reused row shows its current item's
        // state.
        holder.checkBox.setChecked(checkedItem.contains(item));

        // Update icon
        holder.icon.setImageResource(UiUtils.getMediumIconForItem(item));

        // The host activity must be a GlobalActivity, since the click handler casts it.
        holder.btnGoTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GlobalActivity) getActivity()).goToFolder(item);
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        final CheckBox checkbox = (CheckBox) v;
        final Item item = (Item) checkbox.getTag();

        // The checkbox has already toggled when onClick runs, so isChecked gives the new state.
        if (checkbox.isChecked()) {
            checkItem(item);
        }
        else {
            uncheckItem(item);
        }

        // Refresh redraws the descendants whose state the cascade changed.
        treeStateManager.refresh();
        notifySelectionChanged();
    }

    private void checkItem(Item item) {
        checkedItem.add(item);
        // Checking a parent with two children, one of which has a child, adds four items.
        for (Item child : treeStateManager.getChildren(item)) {
            checkItem(child);
        }
    }

    private void uncheckItem(Item item) {
        checkedItem.remove(item);
        for (Item child : treeStateManager.getChildren(item)) {
            uncheckItem(child);
        }
    }

    /**
     * Holds the subviews of one row.
     */
    protected class ViewHolder {

        public TextView name;

        public TextView subInfos;

        public ImageView icon;

        public CheckBox checkBox;

        public ImageView syncStatus;
        public View btnGoTo;
    }
}
