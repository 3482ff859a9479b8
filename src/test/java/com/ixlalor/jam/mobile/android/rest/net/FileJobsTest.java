package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * File jobs of OperationServiceV2 against the stand-in server, on a branch that the screens' tests
 * don't reach.
 */
public class FileJobsTest extends StubJobsTest {

    /** The screens' tests save a text file, which has no thumbnails. */
    @Test
    public void anImageSavedLocallyKeepsItsThumbnails() throws Exception {
        File image = new File(server.storageRoot("jdoe"), "My files/p.png");
        Files.copy(new File("stubs/server/data/jdoe-picture.png").toPath(), image.toPath());
        User user = logInJdoe();

        Item p = run(l -> service.saveItemLocally(item(user, "My files/p.png"), l));

        File saved = JamUtils.getSavedFileForItem(p);
        assertEquals(image.length(), saved.length());
        assertTrue(JamUtils.getThumbnailFileForSavedItem(saved, Configuration.ThumbnailSize.SMALL).length() > 0);
    }
}
