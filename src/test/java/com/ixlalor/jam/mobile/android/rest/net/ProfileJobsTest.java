package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.bean.StorageInformation;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Profile, picture, storage and security option jobs of OperationServiceV2 against the stand-in
 * server (profile values from its accounts.xml, options from its options.xml).
 */
public class ProfileJobsTest extends StubJobsTest {

    @Test
    public void theProfileIsReadFromTheServer() {
        User user = logInJdoe();

        User profile = run(l -> service.getProfileInformations(user, l));

        assertEquals("Doe", profile.getLastname());
        assertEquals("John", profile.getFirstname());
        assertEquals("Paris", profile.getCity());
        assertEquals("Example Corp", profile.getCompany());
        assertEquals("Paris", service.getActualUser().getCity());
    }

    @Test
    public void anUpdatedProfileIsKeptByTheServer() {
        User login = logInJdoe();
        User user = run(l -> service.getProfileInformations(login, l));
        User edited = new User(user);
        edited.setCity("Lyon");

        run(l -> service.updateProfileInformations(edited, l));
        User reread = new User(user);
        reread.setCity("");
        run(l -> service.getProfileInformations(reread, l));

        assertEquals("Lyon", reread.getCity());
        assertEquals("Lyon", service.getActualUser().getCity());
    }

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

    @Test
    public void theStorageUseCountsTheStoredFiles() throws Exception {
        put("My files/a.txt", "12345");
        logInJdoe();

        StorageInformation storage = run(l -> service.getStorageInformation(l));

        assertEquals(104857600L, storage.getTotal());
        assertEquals(5L, storage.getUsed());
        assertEquals(104857600L - 5, storage.getAvailable());
    }

    @Test
    public void theSecurityOptionsAreRead() {
        logInJdoe();

        List<Option> options = run(l -> service.getSecurityOptions(l));

        assertEquals(13, options.size());
        Option length = options.get(2);
        assertEquals("pin-length", length.getName());
        assertEquals("4", length.getValue());
    }
}
