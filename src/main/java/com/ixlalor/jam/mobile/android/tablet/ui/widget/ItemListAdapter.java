/*
 * Backs a list or grid of Items with checkbox selection, an optional sort order and a sub-line
 * showing size, creation date or last sync. Content enters through clearAndFillWithItems,
 * updateWithItems or addItem. Each goes through insertItems, sorts with the current comparator
 * when it inserts a list, and notifies the view. The selection is a Set of Items edited by the
 * checkboxes, switchItemSelection, selectAll, clearing and id-based restore, and the
 * ItemSelectionListener hears of these changes. ThumbnailItemListAdapter adds image thumbnails
 * from a ThumbnailsSource and tracks which ImageView shows which item, so a late bitmap only
 * reaches a view still bound to that item.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.ThumbnailsSource;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.FolderContentFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemListAdapter extends BaseAdapter implements View.OnClickListener {

    public enum SubInfosType {
        ITEM_SIZE, ITEM_CREATION_DATE, ITEM_LAST_SYNC;
    }

    public interface ItemSelectionListener {
        void onItemSelectionChanged(ItemListAdapter caller);
    }

    /**
     * Kept in comparator order after every content change while a comparator is set, so positions
     * from the view index the sorted list.
     */
    final List<Item> itemsList = new ArrayList<Item>();

    final LayoutInflater inflater;

    final int layoutResourceId;

    /**
     * A HashSet, so membership and removal go through Item.equals and hashCode rather than list
     * position.
     */
    final Set<Item> checkedItem;

    final Context context;

    ItemSelectionListener selectionListener;

    Comparator<Item> comparator;

    private SubInfosType infosType;

    /**
     * Starts with the size sub-line and no comparator, so items stay in insertion order until
     * setComparator is called.
     */
    public ItemListAdapter(final Activity activity, final int layoutId) {
        this.inflater = activity.getLayoutInflater();
        this.checkedItem = new HashSet<Item>();
        this.context = activity;
        this.layoutResourceId = layoutId;
        this.infosType = SubInfosType.ITEM_SIZE;
    }

    public SubInfosType getSubInfosType() {
        return infosType;
    }

    /**
     * Only stores the type and does not notify, so the new sub-line appears at the next redraw.
     * ITEM_LAST_SYNC can only be chosen through here.
     */
    public void setSubInfosType(SubInfosType subInfos) {
        infosType = subInfos;
    }

    public void setSelectionListener(ItemSelectionListener listener) {
        selectionListener = listener;
    }

    public void setComparator(Comparator<Item> aComparator) {
        comparator = aComparator;

        // The import-date comparator switches the sub-line to creation date. Any other comparator,
        // including null (instanceof is false for null), switches it back to size.
        if (comparator instanceof FolderContentFragment.ItemImportDateComparator) {
            infosType = SubInfosType.ITEM_CREATION_DATE;
        } else {
            infosType = SubInfosType.ITEM_SIZE;
        }
        sortList();

        notifyDataSetChanged();
    }

    public Item[] getCheckedItems() {
        // The array follows HashSet iteration order, not list order.
        return checkedItem.toArray(new Item[checkedItem.size()]);
    }

    public int getCheckedItemsCount() {
        return checkedItem.size();
    }

    /**
     * position indexes the sorted list. Calling this twice on the same position restores the
     * earlier selection.
     */
    public void switchItemSelection(int position) {
        final Item item = this.itemsList.get(position);

        if (!checkedItem.contains(item)) {
            checkedItem.add(item);
        } else {
            checkedItem.remove(item);
        }

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }

        notifyDataSetChanged();
    }

    public void selectAll() {
        checkedItem.addAll(itemsList);

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        checkedItem.clear();

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
        notifyDataSetChanged();
    }

    public List<Item> getItemList() {
        return Collections.unmodifiableList(itemsList);
    }

    /**
     * Clear the adapter
     */
    public void clear() {
        itemsList.clear();
        checkedItem.clear();

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
        notifyDataSetChanged();
    }

    /**
     * Set the adapter content to the provided items list. It clears previous results, clears selection, add new items
     * to the list and notify the dataset has changed.
     */
    public void clearAndFillWithItems(List<Item> items) {
        // Unlike updateWithItems, this drops the whole selection and always tells the listener.
        itemsList.clear();
        checkedItem.clear();
        insertItems(items);
        sortList();

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps the selected items that are still present after a refresh.
     */
    public void updateWithItems(List<Item> items) {
        itemsList.clear();
        insertItems(items);
        sortList();

        // Remove no longer available selected items
        boolean notifyChanged = false;
        if (checkedItem.size() > 0) {
            // Iterates over an array copy so that removing from the set inside the loop does not
            // break iteration.
            final Item[] checked = checkedItem.toArray(new Item[checkedItem
                    .size()]);
            for (Item i : checked) {
                // Matching uses Item.equals. List.contains is a linear scan, so the loop costs
                // about (selected × items) comparisons.
                if (!itemsList.contains(i)) {
                    // Item is no longer available update selection anyway
                    checkedItem.remove(i);
                    notifyChanged = true;
                }
            }
        }

        if (notifyChanged && selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
        notifyDataSetChanged();
    }

    private void insertItems(List<Item> items) {
        // When Configuration.isPackFnac() is true, only folders whose content type equals
        // "MYFOLDERSYNC" are skipped; every non-folder item is kept.
        if (Configuration.isPackFnac()) {
            // Don't insert "My Files Sync" folder in FNAC pack
            for (Item item : items) {
                if (!item.isFolder()
                        || !"MYFOLDERSYNC".equals(item.getContentType())) {
                    itemsList.add(item);
                }
            }
        } else {
            itemsList.addAll(items);
        }
    }

    /**
     * Unlike the list-filling methods, this bypasses insertItems, so the folder filter there does
     * not apply.
     */
    public void addItem(Item item) {
        itemsList.add(item);
        sortList();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public Item getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // hasStableIds returns true below, which relies on getItemId identifying the same item
        // across refreshes.
        return itemsList.get(position).getItemId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Set the image icon for an item on its view holder
     */
    public void setItemIcon(Item thumbnailItem, ImageView iconView) {
        // If loading the resource runs out of memory, the view keeps whatever image it showed
        // before.
        try {
            iconView.setImageResource(UiUtils
                    .getMediumIconForItem(thumbnailItem));
        } catch (OutOfMemoryError e) {
            // No memory to display icon
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        final Item item = itemsList.get(position);
        if (rootView == null) {
            // Inflates with the parent for layout params but does not attach, as the adapter
            // contract requires.
            rootView = inflater.inflate(layoutResourceId, parent, false);
        }
        // Setup holder
        ViewHolder holder = (ViewHolder) rootView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.name = (TextView) rootView.findViewById(R.id.txtViewName);
            holder.subInfos = (TextView) rootView
                    .findViewById(R.id.txtViewSize);
            holder.icon = (ImageView) rootView.findViewById(R.id.imgIcon);
            holder.checkBox = (CheckBox) rootView.findViewById(R.id.cbxItem);
            holder.syncStatus = (ImageView) rootView
                    .findViewById(R.id.imgSyncStatus);
            holder.lock = (ImageView) rootView.findViewById(R.id.imgLock);
            rootView.setTag(holder);
        }

        // Fill views with item info

        // Setup name
        if (holder.name != null) {
            holder.name.setText(item.getName());
        }

        // Setup sub info text
        if (holder.subInfos != null) {
            switch (infosType) {
            case ITEM_SIZE:
                if (item.isFolder()) {
                    holder.subInfos.setText(null);
                    holder.subInfos.setVisibility(View.GONE);
                } else {
                    holder.subInfos.setText(JamUtils.sizeToString(item.getSize(), context));
                    holder.subInfos.setVisibility(View.VISIBLE);
                }
                break;
            case ITEM_CREATION_DATE:
                // Uses the default locale with a long date and a short time.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
                holder.subInfos.setText(dateFormat.format(item.getCreationDate()));
                holder.subInfos.setVisibility(View.VISIBLE);
                break;
            case ITEM_LAST_SYNC:
                if (item.isSyncedItem()) {
                    // A synced item with no recorded sync date shows the "never synced" text
                    // instead of a date.
                    if (item.getLastSyncDate() == null) {
                        holder.subInfos.setText(R.string.NEVER_SYNCED);
                    } else {
                        holder.subInfos
                                .setText(context.getString(R.string.LAST_SYNC_ON)
                                        + DateFormat.getDateTimeInstance(
                                                DateFormat.LONG, DateFormat.SHORT)
                                                .format(item.getLastSyncDate()));
                    }
                    holder.subInfos.setVisibility(View.VISIBLE);
                } else {
                    holder.subInfos.setVisibility(View.GONE);
                }
                break;
            }
        }

        // Setup status icon
        if (holder.syncStatus != null) {
            if (item.isSyncedItem()) {
                holder.syncStatus.setImageResource(UiUtils.getSyncIconForItem(item));
            } else {
                holder.syncStatus.setImageDrawable(null);
            }

        }

        // Setup checkbox
        if (holder.checkBox != null) {
            // The tag carries the item so the shared onClick knows which one was toggled. The
            // checked state is set on every bind because rows are recycled.
            holder.checkBox.setOnClickListener(this);
            holder.checkBox.setTag(item);
            holder.checkBox.setChecked(checkedItem.contains(item));
        }

        if (holder.icon != null) {
            setItemIcon(item, holder.icon);
        }

        if (holder.lock != null) {
            if (item.isLocked()) {
                holder.lock.setVisibility(View.VISIBLE);
            } else {
                holder.lock.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Checkboxes are the only view with onClick attached
        final CheckBox checkBox = (CheckBox) v;
        // No notifyDataSetChanged is called here, since the checkbox already shows its new state.
        final Item item = (Item) checkBox.getTag();
        if (checkBox.isChecked()) {
            checkedItem.add(item);
        } else {
            checkedItem.remove(item);
        }

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
    }

    protected static class ViewHolder {
        public TextView name;
        public TextView subInfos;
        public ImageView icon;
        public CheckBox checkBox;
        public ImageView syncStatus;
        public ImageView lock;
    }

    /**
     * Adds image thumbnails on top of the plain icon logic, keeping its own item-to-view map in
     * step with content changes.
     */
    public static class ThumbnailItemListAdapter extends ItemListAdapter
            implements ThumbnailsSource.ThumbnailsSourceListener {

        private final Bitmap defaultIcon;

        private ThumbnailsSource source;

        /**
         * Maps each item to the one ImageView currently showing it, so thumbnailHasChangedForItem
         * can find where a bitmap belongs.
         */
        protected Map<Item, ImageView> activeViews = new HashMap<Item, ImageView>();

        public ThumbnailItemListAdapter(Activity activity, int layoutResourceId) {
            super(activity, layoutResourceId);
            // The placeholder bitmap is decoded once here and shared by every image row still
            // waiting for its thumbnail.
            defaultIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_file_image_medium);
            this.source = new ThumbnailsSource(activity, Configuration.ThumbnailSize.SMALL);
            source.addThumbnailsSourceListener(this);
        }

        public synchronized void cancelLoading() {
            source.cancelLoading();
        }

        @Override
        public void clearAndFillWithItems(List<Item> items) {
            // A full replacement also empties the thumbnail cache, while updateWithItems keeps the
            // cache and only cancels loads.
            source.cancelLoading();
            source.clearCache();
            activeViews.clear();
            super.clearAndFillWithItems(items);
        }

        @Override
        public void updateWithItems(List<Item> items) {
            // Cancel previous thumbnail downloads
            source.cancelLoading();
            activeViews.clear();
            super.updateWithItems(items);
        }

        @Override
        public void setItemIcon(Item thumbnailItem, ImageView targetView) {
            // Only one view for this item
            activeViews.remove(thumbnailItem);

            // Get previous item displayed by view to clean up references
            Item previousItem = (Item) targetView.getTag();
            // The view's tag names the item it showed before recycling. Dropping that mapping and
            // cancelling its load keeps a late thumbnail out of this view; a view bound again to
            // the same item keeps its load.
            if (previousItem != null && !previousItem.equals(thumbnailItem)) {
                activeViews.remove(previousItem);
                source.cancelLoading(previousItem);
            }

            // The icon view's own tag holds its item, which is separate from the row tag that
            // holds the ViewHolder. The next bind reads it as previousItem.
            activeViews.put(thumbnailItem, targetView);
            targetView.setTag(thumbnailItem);
            // Setup thumbnail
            if (!thumbnailItem.getContentType().startsWith("image")) {
                // All non-image files use a default icon
                targetView.setImageResource(UiUtils.getMediumIconForItem(thumbnailItem));
            } else {
                // A null result means there is no bitmap yet. The placeholder stays until
                // thumbnailHasChangedForItem delivers one for this item.
                Bitmap thumb = source.getThumbnailForItem(thumbnailItem);
                if (thumb == null) {
                    // Display the default icon for now
                    targetView.setImageBitmap(defaultIcon);
                } else {
                    // Display the thumbnail
                    targetView.setImageBitmap(thumb);
                }
            }
        }

        @Override
        public void thumbnailHasChangedForItem(Item item, Bitmap bitmap) {
            // Check if we have an attached view to this item
            ImageView viewToUpdate = activeViews.get(item);
            // The tag check confirms the mapped view still shows an item with this id before the
            // bitmap is written into it.
            if (viewToUpdate != null && ((Item) viewToUpdate.getTag()).getItemId() == item.getItemId()) {
                // Update attached view with new bitmap
                viewToUpdate.setImageBitmap(bitmap);
                // A view out of any window was only measured by the grid: the shown one is bound
                // again, from the cached thumbnail.
                if (viewToUpdate.getWindowToken() == null) {
                    notifyDataSetChanged();
                }
            }
            // Else -> the view has been recycled and is now used by a new item
            // => do nothing
        }
    }

    /**
     * The ids come in the same order as getCheckedItems, which is set iteration order.
     */
    public long[] getSelectedItemIds() {
        long[] selectedItems = new long[getCheckedItemsCount()];
        Item[] unregisteredItems = getCheckedItems();

        for (int i = 0; i < getCheckedItemsCount(); i++) {
            selectedItems[i] = unregisteredItems[i].getItemId();
        }
        return selectedItems;
    }

    /**
     * Restores the selection from saved ids, matching only items currently in the list. For
     * example, ids {3, 7} against items with ids 3 and 5 select only item 3, and id 7 is dropped.
     */
    public void setSelecteditems(long[] longArray) {
        List<Long> ids = new LinkedList<Long>();
        for (long id : longArray) {
            ids.add(Long.valueOf(id));
        }

        checkedItem.clear();
        for (Item item : itemsList) {
            // getItemId is boxed to Long for the lookup. The LinkedList search is linear for each
            // item.
            if (ids.contains(item.getItemId())) {
                checkedItem.add(item);
            }
        }

        if (selectionListener != null) {
            selectionListener.onItemSelectionChanged(this);
        }
        notifyDataSetChanged();
    }

    private void sortList() {
        if (comparator != null) {
            // Collections.sort is stable, so items the comparator ranks equal keep their insertion
            // order.
            Collections.sort(itemsList, comparator);
        }
    }

}
