/*
 * Small replacement for the tree-list library "pl.polidea.treeview", which no package registry
 * serves. Written from the callers in this project; only the members they use are present.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Shows the visible nodes of a {@link TreeStateManager} as list rows, each row indented by the
 * level of its node. Subclasses build the content of a row ({@link #getNewChildView},
 * {@link #updateView}); the adapter wraps it in a row tagged with the node id, which
 * {@link TreeViewList} uses to send a click to {@link #handleItemClick(View, Object)}.
 * <p>
 * While the list observes this adapter, the adapter observes the manager, so any change made
 * through the manager refreshes the list. A change that removes rows (a collapse or a removal) is
 * bracketed by {@link #treeWillCollapse()} and {@link #treeDidCollapse()}.
 *
 * @param <T> type of the node ids
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter implements ListAdapter {

    /** Indentation of one level, in dp. */
    private static final int INDENT_WIDTH_DP = 20;

    private final Activity activity;

    private final TreeStateManager<T> treeStateManager;

    private final int numberOfLevels;

    private final int indentWidth;

    /** Number of observers of this adapter; the manager is observed only while it is not zero. */
    private int observerCount;

    /** Row count the list was last told about. */
    private int rowCount;

    private final DataSetObserver managerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            final int newRowCount = treeStateManager.getVisibleList().size();
            final boolean rowsRemoved = newRowCount < rowCount;
            if (rowsRemoved) {
                treeWillCollapse();
            }
            rowCount = newRowCount;
            notifyDataSetChanged();
            if (rowsRemoved) {
                treeDidCollapse();
            }
        }
    };

    /**
     * @param activity activity showing the tree
     * @param treeStateManager the tree to show
     * @param numberOfLevels number of row view types; a row's view type is its level, and deeper
     *            levels share the last type
     */
    public AbstractTreeViewAdapter(final Activity activity, final TreeStateManager<T> treeStateManager,
            final int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = Math.max(1, numberOfLevels);
        this.indentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDENT_WIDTH_DP,
                activity.getResources().getDisplayMetrics());
        this.rowCount = treeStateManager.getVisibleList().size();
    }

    /**
     * Builds the content of a row for a node.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Fills a content view (one returned by {@link #getNewChildView}) for another node.
     *
     * @return the view to show, normally the one given
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /**
     * Called when a row is clicked. The default shows or hides the children of the node.
     *
     * @param view the content view of the row
     * @param id the node id
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(final View view, final Object id) {
        final T nodeId = (T) id;
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(nodeId);
        if (info.isWithChildren()) {
            if (info.isExpanded()) {
                treeStateManager.collapseChildren(nodeId);
            } else {
                treeStateManager.expandDirectChildren(nodeId);
            }
        }
    }

    /**
     * Called before the list is told that rows have gone.
     */
    protected void treeWillCollapse() {
    }

    /**
     * Called after the list has been told that rows have gone.
     */
    protected void treeDidCollapse() {
    }

    public Activity getActivity() {
        return activity;
    }

    /** Redraws every row. */
    public void refresh() {
        treeStateManager.refresh();
    }

    /** Id of the node shown at a position. */
    public T getTreeId(final int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        if (observerCount == 0) {
            rowCount = treeStateManager.getVisibleList().size();
        }
        return rowCount;
    }

    @Override
    public Object getItem(final int position) {
        return getTreeId(position);
    }

    @Override
    public int getViewTypeCount() {
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(final int position) {
        final int level = treeStateManager.getNodeInfo(getTreeId(position)).getLevel();
        return Math.max(0, Math.min(level, numberOfLevels - 1));
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final T id = getTreeId(position);
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        final FrameLayout row;
        if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildCount() == 1) {
            row = (FrameLayout) convertView;
            final View oldChild = row.getChildAt(0);
            final View child = updateView(oldChild, info);
            if (child != oldChild) {
                row.removeAllViews();
                addChild(row, child);
            }
        } else {
            row = new FrameLayout(activity);
            // Buttons and check boxes inside the content keep their own clicks, while a click on
            // the rest of the row still reaches the list.
            row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            addChild(row, getNewChildView(info));
        }
        row.setTag(id);
        row.setPadding(Math.max(0, info.getLevel()) * indentWidth, 0, 0, 0);
        return row;
    }

    private void addChild(final FrameLayout row, final View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        row.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (observerCount++ == 0) {
            rowCount = treeStateManager.getVisibleList().size();
            treeStateManager.registerDataSetObserver(managerObserver);
        }
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (observerCount > 0 && --observerCount == 0) {
            treeStateManager.unregisterDataSetObserver(managerObserver);
        }
    }
}
