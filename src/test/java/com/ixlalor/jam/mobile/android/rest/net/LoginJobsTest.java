package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import org.junit.Test;

/**
 * Logging in again through OperationServiceV2, against the stand-in server: the screens' tests
 * never lose a session while logged in.
 */
public class LoginJobsTest extends StubJobsTest {

    @Test
    public void aLostSessionIsOpenedAgainWithTheStoredCredentials() throws Exception {
        User user = logInJdoe();
        // the server no longer knows the session
        RestProcessor.getInstance().clearCookies();

        assertEquals("My files", named(list(user.getRootItem()), "My files").getName());
        assertTrue(service.isAuthenticatedWithServer());
    }

    @Test
    public void aRequestHalfAnHourAfterALogoutEndsWithoutLoggingIn() throws Exception {
        User user = logInJdoe();
        run(l -> service.disconnect(l, false));
        service.lastRequestTime.set(System.currentTimeMillis() - 31 * 60 * 1000);

        assertNull(service.getFolderContent(user.getRootItem(), null));
        assertFalse(service.isAuthenticatedInApp());
    }
}
