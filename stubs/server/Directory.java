// Stand-in for the file storage and sharing server used by this app's tests and start command.
package stubserver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Accounts, address books, shares and security options. Accounts, address books, folder shares
 * and options come from the data folder (accounts.xml, options.xml); whatever the client changes
 * is kept in memory for the life of the server. Callers hold the server lock.
 */
final class Directory {

    /** A login account, USER or CONTACT. */
    static final class Account {
        int id;
        String login;
        String password;
        String workspace;
        String type;
        boolean suspended;
        long rootId;
        long quota;
        File picture;
        String mail = "";
        String name = "";
        String firstname = "";
        String tel = "";
        String address = "";
        String city = "";
        String zipcode = "";
        String country = "";
        String society = "";
        final List<Entry> book = new ArrayList<>();

        boolean isUser() {
            return "USER".equals(type);
        }
    }

    /** A private contact or a group of an account's address book. */
    static final class Entry {
        int id;
        boolean group;
        String name = "";
        String firstname = "";
        String mail = "";
        String type = "CONTACT";
        int status = 1;
        String society = "";
        String functions = "";
        String department = "";
        String address = "";
        String city = "";
        String zipcode = "";
        String country = "";
        String tel = "";
        /** Login of the CONTACT account this contact signs in with, or null. */
        String login;
        boolean read = true;
        boolean write;
        boolean update;
        boolean delete;
        boolean share;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    /** A folder shared with one contact, with the rights the contact has in it. */
    static final class FolderShare {
        Account owner;
        long folderId;
        int contactId;
        boolean read;
        boolean write;
        boolean modify;
        boolean share;
        boolean delete;
    }

    /** A share by mail or by link. */
    static final class Share {
        int id;
        Account owner;
        boolean byLink;
        long created;
        String endDate = "";
        boolean enabled = true;
        String name = "";
        String url;
        int resent;
        final List<Long> items = new ArrayList<>();
        final List<Entry> recipients = new ArrayList<>();
    }

    /** A security option. */
    static final class Option {
        String name;
        String value;
        boolean enabled;
        boolean userModifiable;
    }

    final List<Account> accounts = new ArrayList<>();
    final List<FolderShare> folderShares = new ArrayList<>();
    final List<Share> shares = new ArrayList<>();
    final List<Option> options = new ArrayList<>();
    String optionsCategory = "";
    private int nextEntryId = 1;
    private int nextShareId = 1;

    /** Reads accounts.xml and options.xml; creates each USER root and listed folder in the store. */
    Directory(File dataDir, Store store) {
        final Document data = read(new File(dataDir, "accounts.xml"));
        final List<String[]> pendingShares = new ArrayList<>();
        for (Element e : Xml.all(data, "account")) {
            final Account a = new Account();
            a.id = Integer.parseInt(e.getAttribute("id"));
            a.login = e.getAttribute("login");
            a.password = e.getAttribute("password");
            a.workspace = e.getAttribute("workspace");
            a.type = e.getAttribute("type");
            a.suspended = "suspended".equals(e.getAttribute("status"));
            a.quota = e.hasAttribute("quota") ? Long.parseLong(e.getAttribute("quota")) : -1;
            a.picture = e.hasAttribute("picture") ? new File(dataDir, e.getAttribute("picture")) : null;
            a.mail = e.getAttribute("mail");
            a.name = e.getAttribute("name");
            a.firstname = e.getAttribute("firstname");
            a.tel = e.getAttribute("tel");
            a.address = e.getAttribute("address");
            a.city = e.getAttribute("city");
            a.zipcode = e.getAttribute("zipcode");
            a.country = e.getAttribute("country");
            a.society = e.getAttribute("society");
            accounts.add(a);
            if (a.isUser()) {
                a.rootId = Long.parseLong(e.getAttribute("root"));
                store.addRoot(a.login, a.rootId);
                for (Element f : Xml.children(e, "folder")) {
                    final String type = f.getAttribute("type");
                    store.ensureFolder(a.login + "/" + f.getAttribute("path"), type.isEmpty() ? null : type);
                }
            }
            for (Element c : Xml.children(e, "contact")) {
                a.book.add(readEntry(c, false));
            }
            for (Element g : Xml.children(e, "group")) {
                final Entry group = readEntry(g, true);
                for (String member : g.getAttribute("members").trim().split("\\s+")) {
                    if (!member.isEmpty()) {
                        group.members.add(Integer.parseInt(member));
                    }
                }
                a.book.add(group);
            }
            for (Element s : Xml.children(e, "foldershare")) {
                pendingShares.add(new String[] {a.login, s.getAttribute("folder"), s.getAttribute("contact"),
                    s.getAttribute("read"), s.getAttribute("write"), s.getAttribute("modify"),
                    s.getAttribute("share"), s.getAttribute("delete")});
            }
        }
        store.scan();
        for (String[] s : pendingShares) {
            final FolderShare fs = new FolderShare();
            fs.owner = account(s[0]);
            fs.folderId = store.idOf(s[0] + "/" + s[1]);
            fs.contactId = Integer.parseInt(s[2]);
            fs.read = Boolean.parseBoolean(s[3]);
            fs.write = Boolean.parseBoolean(s[4]);
            fs.modify = Boolean.parseBoolean(s[5]);
            fs.share = Boolean.parseBoolean(s[6]);
            fs.delete = Boolean.parseBoolean(s[7]);
            folderShares.add(fs);
        }
        final File optionsFile = new File(dataDir, "options.xml");
        if (optionsFile.isFile()) {
            final Document optionsData = read(optionsFile);
            optionsCategory = optionsData.getDocumentElement().getAttribute("category");
            for (Element e : Xml.all(optionsData, "option")) {
                final Option o = new Option();
                o.name = e.getAttribute("name");
                o.value = e.getAttribute("value");
                o.enabled = Boolean.parseBoolean(e.getAttribute("enable"));
                o.userModifiable = Boolean.parseBoolean(e.getAttribute("usermodifiable"));
                options.add(o);
            }
        }
    }

    private Entry readEntry(Element e, boolean group) {
        final Entry entry = new Entry();
        entry.id = Integer.parseInt(e.getAttribute("id"));
        entry.group = group;
        entry.name = e.getAttribute("name");
        entry.firstname = e.getAttribute("firstname");
        entry.mail = e.getAttribute("mail");
        if (e.hasAttribute("type")) {
            entry.type = e.getAttribute("type");
        }
        if (e.hasAttribute("status")) {
            entry.status = Integer.parseInt(e.getAttribute("status"));
        }
        entry.society = e.getAttribute("society");
        entry.functions = e.getAttribute("functions");
        entry.department = e.getAttribute("department");
        entry.address = e.getAttribute("address");
        entry.city = e.getAttribute("city");
        entry.zipcode = e.getAttribute("zipcode");
        entry.country = e.getAttribute("country");
        entry.tel = e.getAttribute("tel");
        entry.login = e.hasAttribute("login") ? e.getAttribute("login") : null;
        entry.read = !"false".equals(e.getAttribute("read"));
        entry.write = Boolean.parseBoolean(e.getAttribute("write"));
        entry.update = Boolean.parseBoolean(e.getAttribute("update"));
        entry.delete = Boolean.parseBoolean(e.getAttribute("delete"));
        entry.share = Boolean.parseBoolean(e.getAttribute("share"));
        nextEntryId = Math.max(nextEntryId, entry.id + 1);
        return entry;
    }

    private static Document read(File file) {
        try {
            return Xml.parse(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read data file " + file, e);
        }
    }

    Account account(String login) {
        for (Account a : accounts) {
            if (a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    /** The address book entry of an account with this id, or null. */
    Entry entry(Account owner, int id) {
        for (Entry e : owner.book) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** The folder shares whose contact signs in with this account. */
    List<FolderShare> grantsOf(Account account) {
        final List<FolderShare> result = new ArrayList<>();
        for (FolderShare fs : folderShares) {
            final Entry contact = entry(fs.owner, fs.contactId);
            if (contact != null && account.login.equals(contact.login)) {
                result.add(fs);
            }
        }
        return result;
    }

    int newEntryId() {
        return nextEntryId++;
    }

    int newShareId() {
        return nextShareId++;
    }
}
