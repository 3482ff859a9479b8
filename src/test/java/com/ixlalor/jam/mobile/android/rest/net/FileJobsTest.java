package com.ixlalor.jam.mobile.android.rest.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Folder and file jobs of OperationServiceV2 against the stand-in server.
 */
public class FileJobsTest extends StubJobsTest {

    @Test
    public void aFolderListsWhatIsStoredInIt() throws Exception {
        put("My files/b.txt", "bb");
        put("My files/a.txt", "a");
        User user = logInJdoe();

        List<Item> content = list(item(user, "My files"));

        Item a = named(content, "a.txt");
        assertEquals(server.itemId("jdoe", "My files/a.txt"), a.getItemId());
        assertEquals(1, a.getSize());
        assertEquals("text/plain", a.getContentType());
        assertFalse(a.isFolder());
        assertTrue(named(content, "Shared with Anna").isFolder());
        assertEquals("a.txt", content.get(1).getName());
    }

    @Test
    public void aMultimediaFolderListsItsAlbums() throws Exception {
        new File(server.storageRoot("jdoe"), "My pictures/Holidays").mkdirs();
        User user = logInJdoe();
        Item pictures = item(user, "My pictures");
        assertEquals("MYPICTUREFOLDER", pictures.getContentType());

        Item album = named(list(pictures), "Holidays");

        assertEquals(server.itemId("jdoe", "My pictures/Holidays"), album.getItemId());
    }

    @Test
    public void aCreatedFolderIsOnTheServer() {
        User user = logInJdoe();
        Item myFiles = item(user, "My files");
        Item pictures = item(user, "My pictures");

        run(l -> service.createFolder(myFiles, "Reports", l));
        run(l -> service.createFolder(pictures, "Album", l));

        assertTrue(new File(server.storageRoot("jdoe"), "My files/Reports").isDirectory());
        assertTrue(named(list(myFiles), "Reports").isFolder());
        assertEquals("IMAGEALBUM", named(list(pictures), "Album").getContentType());
    }

    @Test
    public void filesAndFoldersAreRenamedUnlessTheNameIsTaken() throws Exception {
        put("My files/a.txt", "a");
        put("My files/b.txt", "b");
        put("My files/Old/o.txt", "o");
        User user = logInJdoe();
        Item a = item(user, "My files/a.txt");
        Item old = item(user, "My files/Old");

        Item renamed = run(l -> service.renameItem(a, "c.txt", l));
        run(l -> service.renameItem(old, "New", l));

        assertEquals("c.txt", renamed.getName());
        assertEquals(a.getItemId(), server.itemId("jdoe", "My files/c.txt"));
        assertEquals(old.getItemId(), server.itemId("jdoe", "My files/New"));
        assertEquals(30, fail(l -> service.renameItem(renamed, "b.txt", l)));
    }

    @Test
    public void filesAndFoldersAreDeleted() throws Exception {
        put("My files/a.txt", "a");
        put("My files/Old/b.txt", "b");
        User user = logInJdoe();
        List<Item> content = list(item(user, "My files"));

        List<Item> deleted = run(l -> service.deleteItem(Arrays.asList(named(content, "a.txt"), named(content, "Old")), l));

        assertEquals(2, deleted.size());
        assertFalse(new File(server.storageRoot("jdoe"), "My files/a.txt").exists());
        assertFalse(new File(server.storageRoot("jdoe"), "My files/Old").exists());
    }

    @Test
    public void aFileIsLockedThenUnlocked() throws Exception {
        put("My files/a.txt", "a");
        User user = logInJdoe();
        List<Item> a = Collections.singletonList(item(user, "My files/a.txt"));
        long id = a.get(0).getItemId();

        run(l -> service.lockItems(a, l));
        assertTrue(server.isLocked(id));

        run(l -> service.unlockItems(a, l));
        assertFalse(server.isLocked(id));
    }

    @Test
    public void aFileIsDownloaded() throws Exception {
        put("My files/a.txt", "hello");
        User user = logInJdoe();
        File target = new File(folder.getRoot(), "a.txt");

        File file = run(l -> service.downloadItem(item(user, "My files/a.txt"), target, l));

        assertEquals("hello", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void aThumbnailIsDownloadedForAnImage() throws Exception {
        File image = new File(server.storageRoot("jdoe"), "My files/p.png");
        Files.copy(new File("stubs/server/data/jdoe-picture.png").toPath(), image.toPath());
        User user = logInJdoe();
        Item p = item(user, "My files/p.png");

        run(l -> service.downloadThumbnail(p, Configuration.ThumbnailSize.SMALL, l));

        assertTrue(JamUtils.getThumbnailFileForItem(p, Configuration.ThumbnailSize.SMALL).length() > 0);
    }

    @Test
    public void aFileIsSavedLocallyWithItsThumbnails() throws Exception {
        File image = new File(server.storageRoot("jdoe"), "My files/p.png");
        Files.copy(new File("stubs/server/data/jdoe-picture.png").toPath(), image.toPath());
        User user = logInJdoe();

        Item p = run(l -> service.saveItemLocally(item(user, "My files/p.png"), l));

        File saved = JamUtils.getSavedFileForItem(p);
        assertEquals(image.length(), saved.length());
        assertTrue(JamUtils.getThumbnailFileForSavedItem(saved, Configuration.ThumbnailSize.SMALL).length() > 0);
    }

    @Test
    public void theModifyFormNamesTheEditorAndLocksTheFile() throws Exception {
        put("My files/a.doc", "doc");
        User user = logInJdoe();
        Item a = item(user, "My files/a.doc");

        String url = run(l -> service.modifyItemForm(a, l));

        assertTrue(url, url.endsWith("/easyshare/private/editor/" + a.getItemId()));
        assertTrue(server.isLocked(a.getItemId()));
    }
}
