/*
 * Small replacement for the tree-list library "pl.polidea.treeview", which no package registry
 * serves. Written from the callers in this project; only the members they use are present.
 */
package pl.polidea.treeview;

import android.database.DataSetObserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory. Each node knows its parent, its ordered children and whether its
 * children are shown; a node has a row when all its ancestors are expanded. Top-level nodes always
 * have a row.
 * <p>
 * The manager is Serializable when the ids are. Observers are not saved: after deserialization the
 * new adapters register again.
 *
 * @param <T> type of the node ids; equal ids (equals/hashCode) are the same node
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private static final long serialVersionUID = 1L;

    private static class Node<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        T id;
        Node<T> parent;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        int level;
        boolean expanded;

        Node(final T id, final Node<T> parent) {
            this.id = id;
            this.parent = parent;
            this.level = parent == null ? -1 : parent.level + 1;
        }
    }

    /** Invisible node above the top-level nodes; it is always expanded. */
    private final Node<T> top = new Node<T>(null, null);

    private final Map<T, Node<T>> allNodes = new HashMap<T, Node<T>>();

    /**
     * When true, adding a node expands its parent, so the new node is shown at once. When false,
     * the parent keeps its expansion, so a node added under a collapsed parent stays hidden.
     */
    private boolean visibleByDefault = true;

    private transient List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    /** Rows in display order, rebuilt on demand after each change. */
    private transient List<T> visibleList;

    public InMemoryTreeStateManager() {
        top.expanded = true;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        observers = new ArrayList<DataSetObserver>();
        visibleList = null;
    }

    public void setVisibleByDefault(final boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
    }

    // ------------------------------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------------------------------

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(final T id) {
        final Node<T> node = getNode(id);
        final boolean withChildren = !node.children.isEmpty();
        return new TreeNodeInfo<T>(node.id, node.level, withChildren, isVisible(node), withChildren && node.expanded);
    }

    @Override
    public synchronized List<T> getChildren(final T id) {
        final Node<T> node = id == null ? top : allNodes.get(id);
        final List<T> result = new ArrayList<T>();
        if (node != null) {
            for (final Node<T> child : node.children) {
                result.add(child.id);
            }
        }
        return result;
    }

    /**
     * Parent of a node, or null for a top-level node or an id that is not in the tree.
     */
    public synchronized T getParent(final T id) {
        final Node<T> node = id == null ? null : allNodes.get(id);
        return node == null || node.parent == null ? null : node.parent.id;
    }

    @Override
    public synchronized boolean isInTree(final T id) {
        return id == null || allNodes.containsKey(id);
    }

    @Override
    public synchronized List<T> getVisibleList() {
        if (visibleList == null) {
            final List<T> list = new ArrayList<T>();
            addVisibleChildren(top, list);
            visibleList = list;
        }
        return new ArrayList<T>(visibleList);
    }

    /**
     * Nodes whose children are shown, parents before their children. The list is a copy: it can be
     * kept across {@link #clear()} and replayed with {@link #expandDirectChildren(Object)}.
     */
    public synchronized List<T> getExpandedItems() {
        final List<T> result = new ArrayList<T>();
        addExpandedDescendants(top, result);
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Changes
    // ------------------------------------------------------------------------------------------

    @Override
    public void addAfterChild(final T parent, final T newChild, final T afterChild) {
        synchronized (this) {
            final Node<T> parentNode = getNode(parent);
            final int afterIndex = indexOfChild(parentNode, afterChild);
            insertNewNode(parentNode, newChild, afterIndex < 0 ? parentNode.children.size() : afterIndex + 1);
        }
        treeChanged();
    }

    /**
     * Adds a node under parent (null: top level), just before beforeChild, or first if beforeChild
     * is null.
     *
     * @throws IllegalArgumentException if newChild is already in the tree or parent is not
     */
    public void addBeforeChild(final T parent, final T newChild, final T beforeChild) {
        synchronized (this) {
            final Node<T> parentNode = getNode(parent);
            final int beforeIndex = indexOfChild(parentNode, beforeChild);
            insertNewNode(parentNode, newChild, beforeIndex < 0 ? 0 : beforeIndex);
        }
        treeChanged();
    }

    @Override
    public void removeNodeRecursively(final T id) {
        synchronized (this) {
            final Node<T> node = id == null ? null : allNodes.get(id);
            if (node == null) {
                return;
            }
            node.parent.children.remove(node);
            forgetSubtree(node);
        }
        treeChanged();
    }

    /**
     * Replaces the direct children of a node (null: the top level) with the given ids, in that
     * order. A child that was already under the node keeps its own children and expansion, and its
     * id object is replaced by the new one (fresh name, dates...). A child found elsewhere in the
     * tree is moved here with its subtree. Former children missing from the list are removed with
     * their subtree. The expansion of the node itself is unchanged.
     */
    public void updateNodeChildrenWithNewChildren(final T parent, final List<T> newChildren) {
        synchronized (this) {
            final Node<T> parentNode = getNode(parent);
            final List<Node<T>> oldChildren = new ArrayList<Node<T>>(parentNode.children);
            parentNode.children.clear();
            for (final T childId : newChildren) {
                if (childId == null) {
                    continue;
                }
                Node<T> child = allNodes.get(childId);
                if (child == parentNode || (child != null && isAncestor(child, parentNode))) {
                    // A node cannot become a child of itself or of its own descendant.
                    continue;
                }
                if (child == null) {
                    child = new Node<T>(childId, parentNode);
                } else {
                    if (child.parent != parentNode) {
                        // Found elsewhere in the tree: moved here with its subtree.
                        child.parent.children.remove(child);
                        child.parent = parentNode;
                    } else if (parentNode.children.contains(child)) {
                        // Listed twice.
                        continue;
                    }
                    oldChildren.remove(child);
                    allNodes.remove(child.id);
                    child.id = childId;
                }
                allNodes.put(childId, child);
                parentNode.children.add(child);
                updateLevels(child);
            }
            for (final Node<T> removed : oldChildren) {
                forgetSubtree(removed);
            }
        }
        treeChanged();
    }

    @Override
    public void expandDirectChildren(final T id) {
        synchronized (this) {
            final Node<T> node = getNode(id);
            if (node.expanded) {
                return;
            }
            node.expanded = true;
        }
        treeChanged();
    }

    @Override
    public void collapseChildren(final T id) {
        synchronized (this) {
            final Node<T> node = getNode(id);
            if (node == top) {
                // The top level stays shown; everything below it is collapsed.
                for (final Node<T> child : top.children) {
                    collapseSubtree(child);
                }
            } else {
                collapseSubtree(node);
            }
        }
        treeChanged();
    }

    @Override
    public void clear() {
        synchronized (this) {
            top.children.clear();
            allNodes.clear();
        }
        treeChanged();
    }

    @Override
    public void refresh() {
        treeChanged();
    }

    @Override
    public synchronized void registerDataSetObserver(final DataSetObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public synchronized void unregisterDataSetObserver(final DataSetObserver observer) {
        observers.remove(observer);
    }

    // ------------------------------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------------------------------

    /** Node of an id, the top for null. */
    private Node<T> getNode(final T id) {
        if (id == null) {
            return top;
        }
        final Node<T> node = allNodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("The node " + id + " is not in the tree");
        }
        return node;
    }

    private int indexOfChild(final Node<T> parentNode, final T childId) {
        if (childId != null) {
            for (int i = 0; i < parentNode.children.size(); i++) {
                if (childId.equals(parentNode.children.get(i).id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void insertNewNode(final Node<T> parentNode, final T newChild, final int index) {
        if (newChild == null) {
            throw new IllegalArgumentException("A node id cannot be null");
        }
        if (allNodes.containsKey(newChild)) {
            throw new IllegalArgumentException("The node " + newChild + " is already in the tree");
        }
        final Node<T> node = new Node<T>(newChild, parentNode);
        parentNode.children.add(index, node);
        allNodes.put(newChild, node);
        if (visibleByDefault) {
            parentNode.expanded = true;
        }
    }

    private boolean isVisible(final Node<T> node) {
        for (Node<T> parent = node.parent; parent != null; parent = parent.parent) {
            if (!parent.expanded) {
                return false;
            }
        }
        return true;
    }

    private boolean isAncestor(final Node<T> ancestor, final Node<T> node) {
        for (Node<T> parent = node.parent; parent != null; parent = parent.parent) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    private void addVisibleChildren(final Node<T> node, final List<T> list) {
        for (final Node<T> child : node.children) {
            list.add(child.id);
            if (child.expanded) {
                addVisibleChildren(child, list);
            }
        }
    }

    private void addExpandedDescendants(final Node<T> node, final List<T> list) {
        for (final Node<T> child : node.children) {
            if (child.expanded && !child.children.isEmpty()) {
                list.add(child.id);
            }
            addExpandedDescendants(child, list);
        }
    }

    private void collapseSubtree(final Node<T> node) {
        node.expanded = false;
        for (final Node<T> child : node.children) {
            collapseSubtree(child);
        }
    }

    private void forgetSubtree(final Node<T> node) {
        allNodes.remove(node.id);
        for (final Node<T> child : node.children) {
            forgetSubtree(child);
        }
    }

    private void updateLevels(final Node<T> node) {
        node.level = node.parent.level + 1;
        for (final Node<T> child : node.children) {
            updateLevels(child);
        }
    }

    /** Drops the cached rows and tells the observers, outside the lock. */
    private void treeChanged() {
        final List<DataSetObserver> toNotify;
        synchronized (this) {
            visibleList = null;
            toNotify = new ArrayList<DataSetObserver>(observers);
        }
        for (final DataSetObserver observer : toNotify) {
            observer.onChanged();
        }
    }
}
