package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import java.util.List;

import org.junit.Test;

/**
 * Logging in and out through OperationServiceV2, against the stand-in server (accounts of its
 * accounts.xml).
 */
public class LoginJobsTest extends StubJobsTest {

    @Test
    public void aUserLogsInWithItsRootAndItsPasswordIsStored() {
        User user = logInJdoe();

        assertFalse(user.isContact());
        assertEquals(server.rootId("jdoe"), user.getRootItemId());
        assertTrue(service.isAuthenticatedWithServer());
        assertEquals("jdoe", service.getActualUser().getLogin());
        assertTrue(service.isPasswordValid("secret"));
        assertFalse(service.isPasswordValid("secret2"));
    }

    @Test
    public void aContactLogsInWithTheFoldersSharedWithIt() {
        User anna = logIn("asmith", "ws1");

        assertTrue(anna.isContact());
        List<Item> roots = DAOFactory.getItemDAO().getFoldersWithParent(anna.getRootItem());
        assertEquals(1, roots.size());
        assertEquals(server.itemId("jdoe", "My files/Shared with Anna"), roots.get(0).getItemId());
        // the folder information asked at login names it
        assertEquals("Shared with Anna", roots.get(0).getName());
    }

    @Test
    public void loginErrorsHaveTheirCodes() {
        assertEquals(10, fail(l -> service.tryAuthentication("jdoe", "wrong", "ws1", l)));
        assertEquals(11, fail(l -> service.tryAuthentication("jdoe", "secret", "nows", l)));
        assertEquals(12, fail(l -> service.tryAuthentication("blocked", "secret", "ws1", l)));
        assertFalse(service.isAuthenticatedInApp());
    }

    @Test
    public void theStoredCredentialsLogInAgain() {
        int id = logInJdoe().getUserId();

        User again = run(l -> service.connectWithServer(l));

        assertEquals(id, again.getUserId());
        assertTrue(service.isAuthenticatedWithServer());
    }

    @Test
    public void aLostSessionIsOpenedAgainWithTheStoredCredentials() throws Exception {
        User user = logInJdoe();
        // the server no longer knows the session
        RestProcessor.getInstance().clearCookies();

        assertEquals("My files", named(list(user.getRootItem()), "My files").getName());
        assertTrue(service.isAuthenticatedWithServer());
    }

    @Test
    public void aUserLogsOut() {
        logInJdoe();

        assertNull(run(l -> service.disconnect(l, false)));

        assertFalse(service.isAuthenticatedInApp());
        assertFalse(service.isPasswordValid("secret"));
    }
}
