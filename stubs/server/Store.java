// Stand-in for the file storage and sharing server used by this app's tests and start command.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;

/**
 * The file tree on disk and its item ids. Each USER account owns the folder named after its
 * login under the base folder. Ids are kept in an index file beside the tree (".stubindex", one
 * "id TAB type TAB path" line per item, path relative to the base with "/"); a file that appears
 * on disk gets the next id when it is first seen, folders before their content, in name order.
 * Locks are kept in memory. Callers hold the server lock.
 */
final class Store {

    private static final long FIRST_ITEM_ID = 10001;

    private final File base;
    private final File indexFile;
    private final Map<Long, String> paths = new HashMap<>();
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<Long, String> locks = new HashMap<>();
    private long nextId = FIRST_ITEM_ID;

    Store(File base) {
        this.base = base;
        this.indexFile = new File(base, ".stubindex");
        if (!base.isDirectory() && !base.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + base));
        }
        if (indexFile.isFile()) {
            load();
        }
    }

    /** The on-disk file of a relative path. */
    File file(String path) {
        return new File(base, path);
    }

    /** Registers a user's root folder under a fixed id. */
    void addRoot(String login, long rootId) {
        final File dir = file(login);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + dir));
        }
        final Long old = ids.get(login);
        if (old == null || old != rootId) {
            final String taken = paths.get(rootId);
            if (taken != null) {
                forget(taken);
            }
            if (old != null) {
                paths.remove(old);
            }
            put(rootId, login, "ROOTFOLDER");
            save();
        }
    }

    /** Makes sure a folder exists, with an optional folder type; returns its id. */
    long ensureFolder(String path, String type) {
        final File dir = file(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + dir));
        }
        final long id = idOf(path);
        if (type != null && !type.equals(types.get(path))) {
            types.put(path, type);
            save();
        }
        return id;
    }

    /** Gives every item under the base an id, in a fixed order. */
    void scan() {
        final File[] roots = base.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (roots != null) {
            Arrays.sort(roots);
            for (File root : roots) {
                walk(root.getName());
            }
        }
    }

    private void walk(String path) {
        idOf(path);
        for (String child : children(path)) {
            if (file(child).isDirectory()) {
                walk(child);
            }
        }
    }

    /** The id of an existing item, given one now when it has none. */
    long idOf(String path) {
        final Long id = ids.get(path);
        if (id != null) {
            return id;
        }
        if (!file(path).exists()) {
            throw new ApiError(420);
        }
        final long newId = nextId;
        put(newId, path, null);
        save();
        return newId;
    }

    /** The path of an id, or null when unknown or gone from disk. */
    String pathOf(long id) {
        final String path = paths.get(id);
        if (path != null && !file(path).exists()) {
            forget(path);
            save();
            return null;
        }
        return path;
    }

    /** Folder type given in the data file or at creation, else null. */
    String typeOf(String path) {
        return types.get(path);
    }

    /** Visible children of a folder (no names starting with "."), sorted, each with an id. */
    List<String> children(String path) {
        final String[] names = file(path).list();
        final List<String> result = new ArrayList<>();
        if (names == null) {
            return result;
        }
        Arrays.sort(names);
        for (String name : names) {
            if (!name.startsWith(".")) {
                final String child = path + "/" + name;
                idOf(child);
                result.add(child);
            }
        }
        return result;
    }

    /** Moves the ids of an item and everything below it to a new path. */
    void renamed(String oldPath, String newPath) {
        for (String path : new ArrayList<>(ids.keySet())) {
            if (path.equals(oldPath) || path.startsWith(oldPath + "/")) {
                final long id = ids.remove(path);
                final String type = types.remove(path);
                put(id, newPath + path.substring(oldPath.length()), type);
            }
        }
        save();
    }

    /** Drops the ids and locks of an item and everything below it. */
    void removed(String oldPath) {
        for (String path : new ArrayList<>(ids.keySet())) {
            if (path.equals(oldPath) || path.startsWith(oldPath + "/")) {
                locks.remove(ids.get(path));
                forget(path);
            }
        }
        save();
    }

    /** Bytes of all files under a path. */
    long bytesUnder(String path) {
        final File f = file(path);
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        final String[] names = f.list();
        if (names != null) {
            for (String name : names) {
                if (!name.startsWith(".")) {
                    total += bytesUnder(path + "/" + name);
                }
            }
        }
        return total;
    }

    String lockOwner(long id) {
        return locks.get(id);
    }

    /** Whether the item or anything below it is locked by another login. */
    boolean lockedByOther(String path, String login) {
        for (Map.Entry<Long, String> lock : locks.entrySet()) {
            final String locked = paths.get(lock.getKey());
            if (!lock.getValue().equals(login) && locked != null
                    && (locked.equals(path) || locked.startsWith(path + "/"))) {
                return true;
            }
        }
        return false;
    }

    void lock(long id, String login) {
        locks.put(id, login);
    }

    void unlock(long id) {
        locks.remove(id);
    }

    private void put(long id, String path, String type) {
        paths.put(id, path);
        ids.put(path, id);
        if (type != null) {
            types.put(path, type);
        }
        nextId = Math.max(nextId, Math.max(id + 1, FIRST_ITEM_ID));
    }

    private void forget(String path) {
        final Long id = ids.remove(path);
        if (id != null) {
            paths.remove(id);
        }
        types.remove(path);
    }

    private void load() {
        try {
            for (String line : Files.readAllLines(indexFile.toPath(), StandardCharsets.UTF_8)) {
                final String[] parts = line.split("\t", 3);
                if (parts.length == 3) {
                    put(Long.parseLong(parts[0]), parts[2], parts[1].isEmpty() ? null : parts[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        final StringBuilder sb = new StringBuilder();
        paths.keySet().stream().sorted().forEach(id -> {
            final String path = paths.get(id);
            final String type = types.get(path);
            sb.append(id).append('\t').append(type == null ? "" : type).append('\t').append(path).append('\n');
        });
        try {
            final File tmp = new File(base, ".stubindex.tmp");
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
