package pl.polidea.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The tree-list replacement of stubs/treeview: rows, expansion, child updates, saved state.
 */
public class InMemoryTreeStateManagerTest {

    private final InMemoryTreeStateManager<String> tree = new InMemoryTreeStateManager<String>();

    @Test
    public void rowsFollowTheExpansion() {
        tree.addAfterChild(null, "root", null);
        tree.addBeforeChild(null, "saved", null);
        tree.addAfterChild("root", "a", null);
        tree.addAfterChild("a", "a1", null);
        tree.addAfterChild("root", "b", null);
        assertEquals(Arrays.asList("saved", "root", "a", "a1", "b"), tree.getVisibleList());
        assertEquals(2, tree.getNodeInfo("a1").getLevel());

        tree.collapseChildren("root");
        assertEquals(Arrays.asList("saved", "root"), tree.getVisibleList());
        assertFalse(tree.getNodeInfo("a").isVisible());

        // Only the direct children come back.
        tree.expandDirectChildren("root");
        assertEquals(Arrays.asList("saved", "root", "a", "b"), tree.getVisibleList());
        assertEquals(Arrays.asList("root"), tree.getExpandedItems());
        assertEquals("root", tree.getParent("a"));
        assertNull(tree.getParent("root"));
    }

    @Test
    public void newChildrenReplaceTheOldOnesAndKeepTheirSubtree() {
        tree.addAfterChild(null, "root", null);
        tree.addAfterChild("root", "a", null);
        tree.addAfterChild("a", "a1", null);
        tree.addAfterChild("root", "gone", null);

        tree.updateNodeChildrenWithNewChildren("root", Arrays.asList("new", "a"));

        assertEquals(Arrays.asList("new", "a"), tree.getChildren("root"));
        assertEquals(Arrays.asList("a1"), tree.getChildren("a"));
        assertFalse(tree.isInTree("gone"));
        assertTrue(tree.getNodeInfo("a").isExpanded());
    }

    @Test
    public void hiddenByDefaultUntilExpanded() {
        tree.setVisibleByDefault(false);
        tree.addAfterChild(null, "root", null);
        tree.addAfterChild("root", "a", null);
        assertEquals(Arrays.asList("root"), tree.getVisibleList());
        tree.expandDirectChildren("root");
        assertEquals(Arrays.asList("root", "a"), tree.getVisibleList());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theStateIsSerializable() throws Exception {
        tree.addAfterChild(null, "root", null);
        tree.addAfterChild("root", "a", null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(tree);

        InMemoryTreeStateManager<String> copy = (InMemoryTreeStateManager<String>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(Arrays.asList("root", "a"), copy.getVisibleList());
        copy.removeNodeRecursively("root");
        assertTrue(copy.getVisibleList().isEmpty());
    }
}
