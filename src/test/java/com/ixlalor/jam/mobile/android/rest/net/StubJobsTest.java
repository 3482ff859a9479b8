package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.ixlalor.jam.mobile.android.AppTestSupport;
import com.ixlalor.jam.mobile.android.ResultCatcher;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

import java.io.File;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Jobs of OperationServiceV2 as the app joins them (after Configuration.checkConfiguration),
 * against the stand-in server started on free ports with its own storage folder.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class StubJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected StubServer server;
    protected Context context;
    protected OperationServiceV2 service;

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
        service.interruptBackgroundServices();
        server.stop();
        AppTestSupport.resetSingletons();
    }

    /** Starts a job with a listener and waits for its result, failing on an error. */
    protected <T> T run(Function<OperationResultListener, Operation> job) {
        ResultCatcher<T> catcher = new ResultCatcher<T>();
        job.apply(catcher);
        return catcher.await();
    }

    /** Logs in an account of the stand-in's data file (all have password "secret"). */
    protected User logIn(String login, String workspace) {
        return run(l -> service.tryAuthentication(login, "secret", workspace, l));
    }

    protected User logInJdoe() {
        return logIn("jdoe", "ws1");
    }

    protected List<Item> list(Item folder) {
        return run(l -> service.getFolderContent(folder, l));
    }

    protected static Item named(List<Item> items, String name) {
        for (Item item : items) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        assertNotNull("no item " + name + " in " + items, null);
        return null;
    }

    /** The item at a path under jdoe's root, found by listing each folder down to it. */
    protected Item item(User user, String path) {
        Item current = user.getRootItem();
        for (String name : path.split("/")) {
            current = named(list(current), name);
        }
        return current;
    }
}
