/*
 * Small replacement for the tree-list library "pl.polidea.treeview", which no package registry
 * serves. Written from the callers in this project; only the members they use are present.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a tree of ids and which nodes are expanded. A null parent stands for the invisible top of
 * the tree, so a node added under null is a top-level node, always shown.
 *
 * @param <T> type of the node ids; equal ids are the same node
 */
public interface TreeStateManager<T> extends Serializable {

    /**
     * State of a node. A null id describes the top of the tree.
     *
     * @throws IllegalArgumentException if the id is not in the tree
     */
    TreeNodeInfo<T> getNodeInfo(T id);

    /** Direct children of a node, in order, or the top-level nodes for null. */
    List<T> getChildren(T id);

    /** True when the id is a node of the tree. Null (the top of the tree) always is. */
    boolean isInTree(T id);

    /**
     * Adds a node under parent (null: top level), just after afterChild, or last if afterChild is
     * null.
     *
     * @throws IllegalArgumentException if newChild is already in the tree or parent is not
     */
    void addAfterChild(T parent, T newChild, T afterChild);

    /** Removes a node and all its descendants. Does nothing for an id not in the tree. */
    void removeNodeRecursively(T id);

    /** Shows the direct children of a node. */
    void expandDirectChildren(T id);

    /** Hides all descendants of a node. */
    void collapseChildren(T id);

    /** Ids of the nodes that have a row, in display order. */
    List<T> getVisibleList();

    /** Removes every node. */
    void clear();

    /** Tells the observers to redraw the tree, even if nothing changed in it. */
    void refresh();

    /** The observer is told of every change of the tree. */
    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);
}
