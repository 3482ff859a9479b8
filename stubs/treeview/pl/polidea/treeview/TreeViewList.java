/*
 * Small replacement for the tree-list library "pl.polidea.treeview", which no package registry
 * serves. Written from the callers in this project; only the members they use are present.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List showing an {@link AbstractTreeViewAdapter}. A click on a row keeps the usual list behaviour
 * (item click listener, checked row) and is also sent to the adapter's
 * {@link AbstractTreeViewAdapter#handleItemClick(View, Object)} with the node id of the row.
 */
public class TreeViewList extends ListView {

    private AbstractTreeViewAdapter<?> treeAdapter;

    public TreeViewList(final Context context) {
        super(context);
    }

    public TreeViewList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        treeAdapter = adapter instanceof AbstractTreeViewAdapter ? (AbstractTreeViewAdapter<?>) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    public boolean performItemClick(final View view, final int position, final long id) {
        boolean handled = super.performItemClick(view, position, id);
        // Header and footer rows carry no node id.
        if (treeAdapter != null && view != null && view.getTag() != null && position >= getHeaderViewsCount()
                && position < getCount() - getFooterViewsCount()) {
            final View content = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 ? ((ViewGroup) view)
                    .getChildAt(0) : view;
            treeAdapter.handleItemClick(content, view.getTag());
            handled = true;
        }
        return handled;
    }
}
