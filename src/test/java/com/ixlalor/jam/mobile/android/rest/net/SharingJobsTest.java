package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByFolderParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams.ShareByMailOption;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;

import java.io.File;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

import org.junit.Test;

/**
 * Sharing jobs of OperationServiceV2 against the stand-in server (contacts 7 and 8 and group 3
 * of jdoe from its accounts.xml; contact 7 signs in as asmith).
 */
public class SharingJobsTest extends StubJobsTest {

    private Item file(String name) throws Exception {
        put("My files/" + name, name);
        return item(logInJdoe(), "My files/" + name);
    }

    private String shareByLink(Item item) {
        ShareByLinkParams params = new ShareByLinkParams();
        params.items = new Item[] { item };
        return run(l -> service.createShareByLink(params, l));
    }

    private Sharing shareByMail(Item item, Date end) {
        ShareByMailParams params = new ShareByMailParams();
        params.items = new Item[] { item };
        params.mailTitle = "Title";
        params.mailBody = "Body";
        params.contacts = new ContactWrapper[] { new ContactWrapper(7, ContactWrapper.Type.ONLINE_CONTACT),
                new ContactWrapper(3, ContactWrapper.Type.ONLINE_GROUP),
                new ContactWrapper("x@example.org", ContactWrapper.Type.EMAIL) };
        params.contacts[2].setEmail("x@example.org");
        params.options = new EnumMap<ShareByMailOption, Object>(ShareByMailOption.class);
        params.options.put(ShareByMailOption.END_DATE_OPTION, end);
        run(l -> service.createShareByMail(params, l));
        return listSharings(0, 20).get(0);
    }

    private List<Sharing> listSharings(int start, int count) {
        return run(l -> service.listSharings(start, count, l));
    }

    @Test
    public void aLinkShareGivesItsLink() throws Exception {
        String url = shareByLink(file("a.txt"));

        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.httpPort() + "/easyshare/link/"));
    }

    @Test
    public void aMailShareReachesContactsGroupMembersAndAddresses() throws Exception {
        Item a = file("a.txt");
        Date end = new Date(System.currentTimeMillis() / 1000 * 1000 + 86400000L);

        Sharing sharing = shareByMail(a, end);

        assertEquals(Sharing.SharingType.SHARE_BY_MAIL, sharing.getType());
        assertEquals(a.getItemId(), sharing.getItems().get(0).getItemId());
        assertEquals(3, sharing.getContacts().size());
        assertEquals(end, sharing.getEndDate());
    }

    @Test
    public void sharingsAreListedNewestFirstByPage() throws Exception {
        Item a = file("a.txt");
        shareByLink(a);
        shareByLink(item(service.getActualUser(), "My files/Shared with Anna"));

        List<Sharing> page = listSharings(1, 1);

        assertEquals(1, page.size());
        assertEquals(Sharing.SharingType.SHARE_BY_LINK, page.get(0).getType());
        assertEquals("a.txt", page.get(0).getItems().get(0).getName());
    }

    @Test
    public void aSharingMailIsSentAgain() throws Exception {
        Sharing sharing = shareByMail(file("a.txt"), new Date());

        assertSame(sharing, run(l -> service.resendSharingMail(sharing, true, l)));
    }

    @Test
    public void aDisabledSharingIsListedDisabled() throws Exception {
        Sharing sharing = shareByMail(file("a.txt"), new Date());
        sharing.setEnabled(false);

        run(l -> service.updateSharing(sharing, l));

        assertFalse(listSharings(0, 20).get(0).isEnabled());
    }

    @Test
    public void aFolderSharedWithAContactIsOpenToIt() throws Exception {
        new File(server.storageRoot("jdoe"), "My files/Reports").mkdirs();
        put("My files/Reports/r.txt", "r");
        ShareByFolderParams params = new ShareByFolderParams();
        params.folder = item(logInJdoe(), "My files/Reports");
        params.contacts = new ContactWrapper[] { new ContactWrapper(7, ContactWrapper.Type.ONLINE_CONTACT) };
        params.read = true;

        run(l -> service.createShareByFolder(params, l));
        User anna = logIn("asmith", "ws1");
        Item reports = new Item(params.folder.getItemId(), anna.getRootItem().getItemId(), -1, anna.getUserId());

        assertEquals("r.txt", list(reports).get(0).getName());
    }
}
