/*
 * Small replacement for the tree-list library "pl.polidea.treeview", which no package registry
 * serves. Written from the callers in this project; only the members they use are present.
 */
package pl.polidea.treeview;

/**
 * Snapshot of the state of one node of a {@link TreeStateManager} at the time it was asked for.
 *
 * @param <T> type of the node ids
 */
public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean visible;
    private final boolean expanded;

    TreeNodeInfo(final T id, final int level, final boolean withChildren, final boolean visible,
            final boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.visible = visible;
        this.expanded = expanded;
    }

    /** The node id (the item shown by the row). */
    public T getId() {
        return id;
    }

    /** Depth of the node: 0 for a top-level node. */
    public int getLevel() {
        return level;
    }

    /** True when the node has at least one child. */
    public boolean isWithChildren() {
        return withChildren;
    }

    /** True when every ancestor of the node is expanded, so the node has a row in the list. */
    public boolean isVisible() {
        return visible;
    }

    /** True when the node has children and they are shown. */
    public boolean isExpanded() {
        return expanded;
    }
}
