/*
 * Covers three login paths of the shared OperationServiceV2, with the StubServer and configuration
 * set up by StubJobsTest: logging in again after the client's cookies are cleared, the error code
 * a refused login reports, and a request made after a logout and a long idle gap. The first and
 * third tests log in first. Each test then changes client state (cookies, host URL, last request
 * time) before it checks the service.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.AppDriver;
import com.ixlalor.jam.mobile.android.ResultCatcher;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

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

        // Listing the root works only if the service logs in again by itself; named fails the test
        // when "My files" is missing, so reaching getName already shows the list came back.
        assertEquals("My files", named(list(user.getRootItem()), "My files").getName());
        // After that listing, the service still reports a live session with the server.
        assertTrue(service.isAuthenticatedWithServer());
    }

    @Test
    public void aRefusedLoginReportsTheCodeOfTheServersReply() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress for the host URL.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "<oorest><error><code>4012</code></error></oorest>".getBytes("UTF-8");
            // Every request gets status 409 with an XML error body; the code element's text is
            // expected to reach the listener's error through getJamCode.
            exchange.sendResponseHeaders(409, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        // Repoints the host URL that setUp aimed at the StubServer, so this login goes to the
        // refusing server instead.
        Configuration.setHostUrl("127.0.0.1:" + refusing.getAddress().getPort(), context);
        ResultCatcher<User> login = new ResultCatcher<User>();
        service.tryAuthentication("jdoe", "secret", "ws1", login);
        AppDriver.waitFor(() -> login.done);
        refusing.stop(0);
        assertEquals("4012", login.error.getJamCode());
    }

    @Test
    public void aRequestHalfAnHourAfterALogoutEndsWithoutLoggingIn() throws Exception {
        User user = logInJdoe();
        run(l -> service.disconnect(l, false));
        // Backdates the last request by 31 minutes, just past half an hour; getFolderContent with
        // a null listener is then expected to return null and to leave the app logged out rather
        // than log in again.
        service.lastRequestTime.set(System.currentTimeMillis() - 31 * 60 * 1000);

        assertNull(service.getFolderContent(user.getRootItem(), null));
        assertFalse(service.isAuthenticatedInApp());
    }
}
