/*
 * Drives OperationService and OperationServiceProxy through Robolectric service controllers, as
 * Android would start them. send builds an intent holding a folder-listing operation and the
 * result action test.RESULT, starts the service, then polls the main looper until the receiver
 * registered in pictures stores the reply in the result field. pictures must therefore run before
 * send; it also adds a subfolder in jdoe's storage and logs in. The proxy test expects a second
 * equal request to be answered from the proxy's cache even though the server's folder changed in
 * between.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2.RestOperationFactoryV2;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The intent protocol of OperationService and OperationServiceProxy, started as Android starts a
 * service.
 */
public class OperationServiceTest extends StubJobsTest {

    /**
     * Written by the receiver on the main looper and polled by send; reset to null before each
     * start so an earlier reply is not taken for the new one.
     */
    private Intent result;

    /** Starts the service with an intent carrying the operation and waits for the broadcast result. */
    private Intent send(ServiceController<? extends Service> controller, Item folder) throws Exception {
        Intent intent = new Intent(context, controller.get().getClass());
        intent.putExtra(OperationHelper.EXTRA_REST_OPERATION,
                new RestOperationFactoryV2().createGetMulitmediaFolderContentOperation(folder.getItemId(), folder.getParentId()));
        intent.putExtra(OperationHelper.EXTRA_RESULT_ACTION, "test.RESULT");
        result = null;
        controller.withIntent(intent).startCommand(0, 1);
        // Gives up after 20 seconds; a still-null result then makes the next assertion throw
        // rather than hang.
        long end = System.currentTimeMillis() + 20000;
        while (result == null && System.currentTimeMillis() < end) {
            // Idling the main looper between polls lets posted main-thread work run, such as
            // delivering the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(result.getBooleanExtra(OperationHelper.EXTRA_OPERATION_RESULT_CODE, false));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Item> items(Intent result) {
        // Unchecked cast: the result extra is expected to hold the serialized list of the folder's
        // items.
        return (List<Item>) result.getSerializableExtra(OperationHelper.EXTRA_OPERATION_RESULT);
    }

    private Item pictures() {
        // With Holidays as its only subfolder, "My pictures" lists exactly one item, so get(0) in
        // the first test is Holidays.
        new File(server.storageRoot("jdoe"), "My pictures/Holidays").mkdirs();
        // Registered only for the private test.RESULT action, the same result action that send
        // puts in each intent.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result = intent;
            }
        }, new IntentFilter("test.RESULT"), Context.RECEIVER_NOT_EXPORTED);
        return item(logInJdoe(), "My pictures");
    }

    @Test
    public void anOperationSentToTheServiceBroadcastsItsResult() throws Exception {
        Item pictures = pictures();

        Intent result = send(Robolectric.buildService(OperationService.class).create(), pictures);

        assertEquals("Holidays", items(result).get(0).getName());
    }

    @Test
    public void theProxyAnswersAnEqualRequestFromItsCache() throws Exception {
        Item pictures = pictures();
        ServiceController<OperationServiceProxy> proxy = Robolectric.buildService(OperationServiceProxy.class).create();
        // Runs before the first send, whose reply is then expected to carry no from-cache flag.
        proxy.get().onLowMemory();
        assertFalse(send(proxy, pictures).hasExtra(OperationHelper.EXTRA_FLAG_FROM_CACHE));
        // A second subfolder appears on the server between the requests, so a reply of one item
        // shows the second answer came from the cache rather than a fresh listing.
        new File(server.storageRoot("jdoe"), "My pictures/Work").mkdirs();

        Intent second = send(proxy, pictures);

        assertTrue(second.getBooleanExtra(OperationHelper.EXTRA_FLAG_FROM_CACHE, false));
        assertEquals(1, items(second).size());
    }
}
