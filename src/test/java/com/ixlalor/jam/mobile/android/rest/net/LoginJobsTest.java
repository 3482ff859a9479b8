package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.ResultCatcher;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Logging in and out through OperationServiceV2, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private Context context;
    private OperationServiceV2 service;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, 0, folder.newFolder("storage"), new File("stubs/server/data"));
        context = AppTestSupport.startConfiguration();
        Configuration.setHostUrl("127.0.0.1:" + server.httpPort(), context);
        service = OperationServiceV2.getInstance();
        service.setUseSSL(false);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        AppTestSupport.resetSingletons();
    }

    private User logIn(String login, String password, String workspace) {
        ResultCatcher<User> catcher = new ResultCatcher<User>();
        service.tryAuthentication(login, password, workspace, catcher);
        return catcher.await();
    }

    @Test
    public void aUserLogsInWithItsRootAndItsPasswordIsStored() {
        User user = logIn("jdoe", "secret", "ws1");

        assertFalse(user.isContact());
        assertEquals(server.rootId("jdoe"), user.getRootItemId());
        assertTrue(service.isAuthenticatedWithServer());
        assertEquals("jdoe", service.getActualUser().getLogin());
        assertTrue(service.isPasswordValid("secret"));
        assertFalse(service.isPasswordValid("secret2"));
    }
}
