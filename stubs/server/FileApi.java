// Stand-in for the file storage and sharing server used by this app's tests and start command.
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Call;
import stubserver.StubServer.Endpoint;
import stubserver.StubServer.Reply;

/** Files and folders: listing, information, transfer, thumbnails, changes, locks, online edit. */
final class FileApi {

    private static final int THUMBNAIL_SIZE = 200;
    private static final int SLIDESHOW_SIZE = 1024;
    private static final List<String> ALBUM_TYPES = Arrays.asList("IMAGEALBUM", "MUSICPLAYLIST", "MOVIEPLAYLIST");

    /** What the signed-in account may do with one item. */
    static final class Access {
        long id;
        String path;
        File file;
        /** The account's own root or the root of a folder shared with it. */
        boolean top;
        boolean read;
        boolean write;
        boolean delete;
        boolean modify;
        boolean share;
    }

    private final Store store;
    private final Directory directory;

    FileApi(Store store, Directory directory) {
        this.store = store;
        this.directory = directory;
    }

    void register(Map<String, Endpoint> map) {
        map.put("/folders/foldercontent", c -> content(c, "foldercontentresponse"));
        map.put("/multimedia/multimediacontentitems", c -> content(c, "multimediacontentresponse"));
        map.put("/folders/getfolderinformation", this::information);
        map.put("/files/downloadfile", this::download);
        map.put("/image/downloadthumbnailoutputstream", c -> thumbnail(c, THUMBNAIL_SIZE));
        map.put("/image/downloadslideshowoutputstream", c -> thumbnail(c, SLIDESHOW_SIZE));
        map.put("/files/uploadfile", this::upload);
        map.put("/files/lockfile", c -> lock(c, true));
        map.put("/files/unlockfile", c -> lock(c, false));
        map.put("/folders/createfolder", c -> createFolder(c, "createfolderresponse"));
        map.put("/multimedia/createmultimediafolder", c -> createFolder(c, "createmultimediafolderresponse"));
        map.put("/files/deletefile", c -> delete(c, false));
        map.put("/folders/deletefolder", c -> delete(c, true));
        map.put("/files/renamefile", c -> rename(c, false));
        map.put("/folders/renamefolder", c -> rename(c, true));
        map.put(StubServer.WEBJAM_PATH, this::webjam);
    }

    /** The rights of an account on an item; 420 when the item does not exist, 403 when out of reach. */
    Access access(Directory.Account account, long id) {
        final String path = store.pathOf(id);
        if (path == null) {
            throw new ApiError(420);
        }
        final Access a = new Access();
        a.id = id;
        a.path = path;
        a.file = store.file(path);
        if (account.isUser() && (path.equals(account.login) || path.startsWith(account.login + "/"))) {
            a.top = path.equals(account.login);
            a.read = a.write = a.delete = a.modify = a.share = true;
            return a;
        }
        for (Directory.FolderShare fs : directory.grantsOf(account)) {
            final String root = store.pathOf(fs.folderId);
            if (root != null && (path.equals(root) || path.startsWith(root + "/"))) {
                a.top = path.equals(root);
                a.read = fs.read;
                a.write = fs.write;
                a.delete = fs.delete;
                a.modify = fs.modify;
                a.share = fs.share;
                return a;
            }
        }
        throw new ApiError(403);
    }

    /** The same rights on a child item. */
    private Access child(Access parent, String path) {
        final Access a = new Access();
        a.id = store.idOf(path);
        a.path = path;
        a.file = store.file(path);
        a.read = parent.read;
        a.write = parent.write;
        a.delete = parent.delete;
        a.modify = parent.modify;
        a.share = parent.share;
        return a;
    }

    private Access folder(Call c, long id) {
        final Access a = access(c.account(), id);
        if (!a.file.isDirectory()) {
            throw new ApiError(400);
        }
        return a;
    }

    private Access file(Call c, long id) {
        final Access a = access(c.account(), id);
        if (!a.file.isFile()) {
            throw new ApiError(400);
        }
        return a;
    }

    /** Data-file folders such as MYFILEFOLDER can be neither renamed nor deleted. */
    private boolean isSystem(Access a) {
        final String type = store.typeOf(a.path);
        return a.top || (type != null && !ALBUM_TYPES.contains(type));
    }

    static String mimeType(String name) {
        final String type = URLConnection.getFileNameMap().getContentTypeFor(name);
        return type == null ? "application/octet-stream" : type;
    }

    static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String parentOf(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /** Writes one item element as the client's parsers read it. */
    void item(Xml.Writer w, Access a) throws IOException {
        final boolean isFolder = a.file.isDirectory();
        final String type = store.typeOf(a.path);
        final String name = nameOf(a.path);
        final BasicFileAttributes attributes = Files.readAttributes(a.file.toPath(), BasicFileAttributes.class);
        final String tag = isFolder ? "folder" : "file";
        w.open(tag).leaf("id", a.id).leaf("name", name);
        w.leaf("contenttype", isFolder ? (type == null ? "FOLDER" : type) : mimeType(name));
        if (!a.top) {
            w.leaf("parentid", store.idOf(parentOf(a.path)));
        }
        if (!isFolder) {
            w.leaf("size", a.file.length());
        }
        final int slash = a.path.indexOf('/');
        w.leaf("path", slash < 0 ? "/" : a.path.substring(slash));
        w.leaf("isDeletable", a.delete && !isSystem(a));
        w.leaf("creationdate", Xml.date(attributes.creationTime().toMillis()));
        w.leaf("lastmodificationdate", Xml.date(attributes.lastModifiedTime().toMillis()));
        w.open("itempermission").leaf("read", a.read).leaf("write", a.write).leaf("delete", a.delete)
                .leaf("modify", a.modify).leaf("share", a.share).close("itempermission");
        w.leaf("isLocked", store.lockOwner(a.id) != null);
        w.close(tag);
    }

    private Reply content(Call c, String responseTag) throws IOException {
        final Access dir = folder(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        if (!dir.read) {
            throw new ApiError(403);
        }
        final Xml.Writer w = new Xml.Writer().open("oorest").open(responseTag);
        for (String path : store.children(dir.path)) {
            item(w, child(dir, path));
        }
        return Reply.xml(w.close(responseTag).close("oorest"));
    }

    private Reply information(Call c) throws IOException {
        final Access a = access(c.account(), Xml.requiredLong(Xml.parse(c.body), "id"));
        final Xml.Writer w = new Xml.Writer().open("oorest").open("folderinformationresponse");
        item(w, a);
        return Reply.xml(w.close("folderinformationresponse").close("oorest"));
    }

    private Reply download(Call c) {
        final Access a = file(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        if (!a.read) {
            throw new ApiError(403);
        }
        return Reply.file(a.file, mimeType(a.file.getName()));
    }

    /** The stored image scaled to fit a square of this size (never enlarged), as PNG; 420 when not an image. */
    private Reply thumbnail(Call c, int size) throws IOException {
        final Access a = file(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        if (!a.read) {
            throw new ApiError(403);
        }
        final BufferedImage source = ImageIO.read(a.file);
        if (source == null) {
            throw new ApiError(420);
        }
        final double scale = Math.min(1.0, (double) size / Math.max(source.getWidth(), source.getHeight()));
        final int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        final int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return Reply.bytes(out.toByteArray(), "image/png");
    }

    /** Step 1 (XML) names the parent folder for the session; step 2 (multipart) stores the file there. */
    private Reply upload(Call c) throws IOException {
        if (!c.contentType().toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            final Access parent = folder(c, Xml.requiredLong(Xml.parse(c.body), "parentid"));
            if (!parent.write) {
                throw new ApiError(403);
            }
            c.session.uploadParent = parent.id;
            return Reply.xml(new Xml.Writer().open("oorest").open("uploadfileresponse")
                    .leaf("parentid", parent.id).close("uploadfileresponse").close("oorest"));
        }
        if (c.session.uploadParent == null) {
            throw new ApiError(400);
        }
        final Access parent = folder(c, c.session.uploadParent);
        c.session.uploadParent = null;
        if (!parent.write) {
            throw new ApiError(403);
        }
        final Part part = multipartFile(c.body, c.contentType());
        String name = part.filename.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        if (!validName(name)) {
            throw new ApiError(400);
        }
        final String path = parent.path + "/" + name;
        final File target = store.file(path);
        if (target.isDirectory()) {
            throw new ApiError(413);
        }
        if (target.exists() && store.lockedByOther(path, c.account().login)) {
            throw new ApiError(403);
        }
        final Directory.Account owner = directory.account(path.substring(0, path.indexOf('/')));
        if (owner != null && owner.quota >= 0) {
            final long used = store.bytesUnder(owner.login) - (target.isFile() ? target.length() : 0);
            if (used + part.length > owner.quota) {
                throw new ApiError(414);
            }
        }
        try (OutputStream out = Files.newOutputStream(target.toPath())) {
            out.write(c.body, part.start, part.length);
        }
        final Xml.Writer w = new Xml.Writer().open("oorest");
        item(w, child(parent, path));
        return Reply.xml(w.close("oorest"));
    }

    /** The first part of a multipart body that carries a file name. */
    private static final class Part {
        String filename;
        int start;
        int length;
    }

    private static Part multipartFile(byte[] body, String contentType) {
        final Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            throw new ApiError(400);
        }
        final byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] nextDelimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            final int headersStart = at + delimiter.length + 2;
            final int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                break;
            }
            final String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            final int contentStart = headersEnd + headerEnd.length;
            final int contentEnd = indexOf(body, nextDelimiter, contentStart);
            if (contentEnd < 0) {
                break;
            }
            final Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                final Part part = new Part();
                part.filename = name.group(1);
                part.start = contentStart;
                part.length = contentEnd - contentStart;
                return part;
            }
            at = contentEnd + 2;
        }
        throw new ApiError(400);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Locks or unlocks every file sent; a file locked by someone else is refused with 403. */
    private Reply lock(Call c, boolean lock) throws IOException {
        final String login = c.account().login;
        final List<Access> files = new ArrayList<>();
        for (Element id : Xml.all(Xml.parse(c.body), "id")) {
            final Access a = file(c, Xml.parseLong(id.getTextContent()));
            final String owner = store.lockOwner(a.id);
            if (!a.write || (owner != null && !owner.equals(login))) {
                throw new ApiError(403);
            }
            files.add(a);
        }
        final String tag = lock ? "lockfileresponse" : "unlockfileresponse";
        final Xml.Writer w = new Xml.Writer().open("oorest").open(tag);
        for (Access a : files) {
            if (lock) {
                store.lock(a.id, login);
            } else {
                store.unlock(a.id);
            }
            item(w, a);
        }
        return Reply.xml(w.close(tag).close("oorest"));
    }

    /** Names are refused when empty, hidden, or holding a path or control character. */
    static boolean validName(String name) {
        if (name == null || name.trim().isEmpty() || name.startsWith(".") || name.length() > 255) {
            return false;
        }
        for (char ch : name.toCharArray()) {
            if (ch < 0x20 || "/\\:*?\"<>|".indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    private Reply createFolder(Call c, String responseTag) throws IOException {
        final Document doc = Xml.parse(c.body);
        final Access parent = folder(c, Xml.requiredLong(doc, "parentid"));
        final String name = Xml.required(doc, "name");
        if (!parent.write) {
            throw new ApiError(403);
        }
        if (!validName(name)) {
            throw new ApiError(400);
        }
        final String path = parent.path + "/" + name;
        if (store.file(path).exists()) {
            throw new ApiError(413);
        }
        final String parentType = store.typeOf(parent.path);
        String type = null;
        if ("MYPICTUREFOLDER".equals(parentType)) {
            type = "IMAGEALBUM";
        } else if ("MYMUSICFOLDER".equals(parentType)) {
            type = "MUSICPLAYLIST";
        } else if ("MYMOVIEFOLDER".equals(parentType)) {
            type = "MOVIEPLAYLIST";
        }
        store.ensureFolder(path, type);
        final Xml.Writer w = new Xml.Writer().open("oorest").open(responseTag);
        item(w, child(parent, path));
        return Reply.xml(w.close(responseTag).close("oorest"));
    }

    /** Deletes every item sent (all checked first); a folder goes with its content. */
    private Reply delete(Call c, boolean folders) throws IOException {
        final List<Access> items = new ArrayList<>();
        for (Element id : Xml.all(Xml.parse(c.body), "id")) {
            final Access a = folders ? folder(c, Xml.parseLong(id.getTextContent()))
                    : file(c, Xml.parseLong(id.getTextContent()));
            if (!a.delete || isSystem(a) || store.lockedByOther(a.path, c.account().login)) {
                throw new ApiError(403);
            }
            items.add(a);
        }
        final String tag = folders ? "deletefolderresponse" : "deletefileresponse";
        final Xml.Writer w = new Xml.Writer().open("oorest").open(tag);
        for (Access a : items) {
            deleteTree(a.file);
            store.removed(a.path);
            w.leaf("id", a.id);
        }
        return Reply.xml(w.close(tag).close("oorest"));
    }

    private static void deleteTree(File file) throws IOException {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    /** Renames in place: 500 for an invalid name, 413 when the name is taken. */
    private Reply rename(Call c, boolean isFolder) throws IOException {
        final Document doc = Xml.parse(c.body);
        final long id = Xml.requiredLong(doc, "id");
        final Access a = isFolder ? folder(c, id) : file(c, id);
        final String name = Xml.required(doc, "name");
        if (!a.modify || isSystem(a) || store.lockedByOther(a.path, c.account().login)) {
            throw new ApiError(403);
        }
        if (!validName(name)) {
            throw new ApiError(500);
        }
        final String path = parentOf(a.path) + "/" + name;
        if (!path.equals(a.path)) {
            final String[] siblings = store.file(parentOf(a.path)).list();
            for (String sibling : siblings == null ? new String[0] : siblings) {
                if (sibling.equalsIgnoreCase(name) && !sibling.equals(nameOf(a.path))) {
                    throw new ApiError(413);
                }
            }
            Files.move(a.file.toPath(), store.file(path).toPath());
            store.renamed(a.path, path);
        }
        final Xml.Writer w = new Xml.Writer().open("oorest").open(isFolder ? "renamefolderresponse" : "renamefileresponse");
        item(w, access(c.account(), id));
        return Reply.xml(w.close(isFolder ? "renamefolderresponse" : "renamefileresponse").close("oorest"));
    }

    /**
     * The online-edit form: action v4.modifyonline with the item id in iid. Locks the file for the
     * session's account (the app unlocks it when the editor closes) and names the editor URL.
     */
    private Reply webjam(Call c) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(c.body, StandardCharsets.UTF_8).split("&")) {
            final String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        if (!"v4.modifyonline".equals(form.get("action")) || form.get("iid") == null) {
            throw new ApiError(400);
        }
        final Access a = file(c, Xml.parseLong(form.get("iid")));
        final String login = c.account().login;
        final String owner = store.lockOwner(a.id);
        if (!a.modify || (owner != null && !owner.equals(login))) {
            throw new ApiError(403);
        }
        store.lock(a.id, login);
        final String url = c.origin() + "/easyshare/private/editor/" + a.id;
        return Reply.xml(new Xml.Writer().open("oorest").empty("zohoUrl", "url", url).close("oorest"));
    }
}
