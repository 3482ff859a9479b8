package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.rest.common.Configuration.AddressbookEntryType;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;

import java.util.List;

import org.junit.Test;

/**
 * Address book jobs of OperationServiceV2 against the stand-in server: jdoe's contacts 7 (Anna
 * Smith, read and write) and 8 (Paul Martin) and group 3 (Team: 7 and 8) of its accounts.xml.
 */
public class ContactJobsTest extends StubJobsTest {

    private List<Contact> contacts() {
        return run(l -> service.listContacts(AddressbookEntryType.PRIVATE_CONTACT, l));
    }

    private static Contact withId(List<Contact> contacts, int id) {
        for (Contact contact : contacts) {
            if (contact.getId() == id) {
                return contact;
            }
        }
        throw new AssertionError("no contact " + id + " in " + contacts);
    }

    @Test
    public void privateContactsAreListedWithTheirRights() {
        logInJdoe();

        List<Contact> contacts = contacts();

        assertEquals(2, contacts.size());
        Contact anna = withId(contacts, 7);
        assertEquals("Smith", anna.getLastname());
        assertEquals("anna@example.com", anna.getEmail());
        assertEquals("London", anna.getCity());
        assertTrue(anna.hasWritePermission());
        assertFalse(anna.hasModifyPermission());
        assertEquals(AddressbookEntryType.PRIVATE_CONTACT, anna.getAddressbookEntryType());
    }

    @Test
    public void groupsAreListed() {
        logInJdoe();

        List<Contact> groups = run(l -> service.listContacts(AddressbookEntryType.GROUP, l));

        assertEquals(1, groups.size());
        assertEquals(3, groups.get(0).getId());
        assertEquals("Team", groups.get(0).getLastname());
        assertEquals(AddressbookEntryType.GROUP, groups.get(0).getAddressbookEntryType());
    }

    @Test
    public void theRightsOfAContactAreRead() {
        logInJdoe();
        Contact anna = new Contact();
        anna.setId(7);

        run(l -> service.getContactPermission(anna, l));

        assertTrue(anna.hasReadPermission());
        assertTrue(anna.hasWritePermission());
        assertFalse(anna.hasDeletePermission());
    }

    @Test
    public void theMembersOfAGroupAreListed() {
        logInJdoe();
        Contact team = new Contact();
        team.setId(3);

        List<Contact> members = run(l -> service.listContactsInGroup(team, l));

        assertEquals(2, members.size());
        assertEquals("Smith", withId(members, 7).getLastname());
        assertEquals("paul@example.com", withId(members, 8).getEmail());
    }

    @Test
    public void aCreatedContactGetsItsServerId() {
        Contact contact = new Contact();
        contact.setType("CONTACT");
        contact.setStatus(1);
        contact.setAddressbookEntryType(AddressbookEntryType.PRIVATE_CONTACT);
        contact.setAccountId(logInJdoe().getUserId());
        contact.setLastname("Durand");
        contact.setEmail("durand@example.org");
        contact.setReadPermission(true);

        Contact created = run(l -> service.createOrUpdateContact(contact, l));

        assertTrue(created.getId() > 0);
        assertEquals("durand@example.org", withId(contacts(), created.getId()).getEmail());
    }

    @Test
    public void anUpdatedContactIsKeptByTheServer() {
        logInJdoe();
        Contact anna = withId(contacts(), 7);
        anna.setCity("Berlin");
        anna.setWritePermission(false);

        run(l -> service.createOrUpdateContact(anna, l));

        Contact reread = withId(contacts(), 7);
        assertEquals("Berlin", reread.getCity());
        assertFalse(reread.hasWritePermission());
    }

    @Test
    public void aDeletedContactIsNoLongerListed() {
        logInJdoe();

        run(l -> service.deleteContact(withId(contacts(), 8), l));

        assertEquals(7, contacts().get(0).getId());
        assertEquals(1, contacts().size());
    }
}
