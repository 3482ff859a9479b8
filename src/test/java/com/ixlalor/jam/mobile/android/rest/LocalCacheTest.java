/*
 * Checks the local cache for users, items, contacts and sharings through the DAOs that
 * Configuration creates. setUp loads the configuration for each test and tearDown clears the
 * singletons, DAOs included, so each test gets them built again. Each test writes rows through one
 * DAO and reads them back, checking which rows a lookup matches, how children and types are
 * filtered, what a delete removes and how sharings are ordered and paged.
 */
package com.ixlalor.jam.mobile.android.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.dao.ItemDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local cache of the rest library, through the DAOs that Configuration starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = AppTestSupport.startConfiguration();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void usersAreStoredWithTheirRootFolder() {
        User user = new User(7);
        user.setLogin("jdoe");
        user.setAccounType(User.AccountType.CONTACT);
        user.setRootItemId(1000L);
        DAOFactory.getUserDAO().insert(user);

        // The lookup uses a new User holding only the id 7, so the DAO has to match on the id
        // alone.
        User stored = DAOFactory.getUserDAO().get(new User(7));
        assertEquals("jdoe", stored.getLogin());
        assertTrue(stored.isContact());
        assertEquals(1000L, stored.getRootItemId());
        // The root item does not report the stored root id 1000: it reports -999, is a folder and
        // takes the configured default root name.
        Item root = stored.getRootItem();
        assertEquals(-999L, root.getItemId());
        assertTrue(root.isFolder());
        assertEquals(Configuration.getDefaultRootName(), root.getName());
    }

    @Test
    public void itemsAreFoundUnderTheirParentAndDeletedWithIt() {
        ItemDAO items = DAOFactory.getItemDAO();
        User user = new User(7);
        Item root = user.getRootItem();
        items.insert(root);
        // The folder and a.txt take the root's id as their second argument and b.txt takes the
        // folder's; the queries below show that this argument places each item under its parent.
        Item folder = new Item(11L, root.getItemId(), root.getParentId(), 7);
        folder.setName("Reports");
        folder.setFolder(true);
        Item file = new Item(12L, root.getItemId(), root.getParentId(), 7);
        file.setName("a.txt");
        Item inner = new Item(13L, folder.getItemId(), folder.getParentId(), 7);
        inner.setName("b.txt");
        items.insert(Arrays.asList(folder, file, inner));

        // The root lists two children, the folder and a.txt, but not b.txt one level down; of the
        // two, only the folder comes back from getFoldersWithParent.
        assertEquals(2, items.getItemsWithParent(root, true).size());
        assertEquals(Arrays.asList(folder), items.getFoldersWithParent(root));
        assertEquals("b.txt", items.getItemsWithParent(folder, true).get(0).getName());

        // Deleting the folder also removes b.txt beneath it, which leaves one child, a.txt, under
        // the root.
        items.delete(folder);
        assertNull(items.get(inner));
        assertEquals(1, items.getItemsWithParent(root, true).size());
    }

    @Test
    public void contactsAreKeptPerOwnerAndType() {
        Contact contact = new Contact();
        contact.setId(5);
        contact.setAccountId(7);
        contact.setLastname("Martin");
        // Both entries belong to owner 7 but have different types, so filtering on PRIVATE_CONTACT
        // must return only Martin.
        contact.setAddressbookEntryType(Configuration.AddressbookEntryType.PRIVATE_CONTACT);
        Contact group = new Contact();
        group.setId(6);
        group.setAccountId(7);
        group.setLastname("Team");
        group.setAddressbookEntryType(Configuration.AddressbookEntryType.GROUP);
        DAOFactory.getContactDAO().insertAll(Arrays.asList(contact, group));

        List<Contact> privates = DAOFactory.getContactDAO().getContactsForUser(new User(7),
                Configuration.AddressbookEntryType.PRIVATE_CONTACT);
        assertEquals(1, privates.size());
        assertEquals("Martin", privates.get(0).getLastname());

        // After the contact is deleted, the private list for owner 7 is empty; the group entry
        // does not count, being of another type.
        DAOFactory.getContactDAO().delete(contact);
        assertTrue(DAOFactory.getContactDAO()
                .getContactsForUser(new User(7), Configuration.AddressbookEntryType.PRIVATE_CONTACT).isEmpty());
    }

    @Test
    public void sharingsArePagedNewestFirstWithTheirItems() {
        List<Sharing> sharings = new ArrayList<Sharing>();
        // Creation dates grow with i (1000000, 2000000 and 3000000 ms), so newest first puts id 3
        // on top.
        for (int i = 1; i <= 3; i++) {
            Sharing sharing = new Sharing();
            sharing.setId(i);
            sharing.setCreationDate(new Date(i * 1000000L));
            sharing.setType(Sharing.SharingType.SHARE_BY_LINK);
            Item item = new Item(100L + i, 1000L, -1L, 7);
            item.setName("file" + i);
            sharing.setItems(Arrays.asList(item));
            sharing.setContacts(new ArrayList<Contact>());
            sharings.add(sharing);
        }
        DAOFactory.getSharingDAO().insert(sharings);

        // The first call gives two sharings, newest first, with id 3's item file3 loaded; starting
        // at 2 with room for 2 leaves only one of the three.
        List<Sharing> page = DAOFactory.getSharingDAO().getSharing(0, 2);
        assertEquals(2, page.size());
        assertEquals(3, page.get(0).getId());
        assertEquals("file3", page.get(0).getItems().get(0).getName());
        assertEquals(1, DAOFactory.getSharingDAO().getSharing(2, 2).size());
    }
}
