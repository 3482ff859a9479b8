package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The profile picture of OperationServiceV2 against the stand-in server (pictures from its data
 * folder): no screen of this build asks for it, the dashboard only with the store pack.
 */
public class ProfileJobsTest extends StubJobsTest {

    @Test
    public void theProfilePictureIsDownloaded() throws Exception {
        logInJdoe();

        File picture = run(l -> service.downloadProfilePicture(l));

        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/jdoe-picture.png").toPath()),
                Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void anAccountWithoutPictureGetsNone() {
        logIn("mlee", "ws2");

        assertNull(run(l -> service.downloadProfilePicture(l)));
    }
}
