// Stand-in for the file storage and sharing server used by this app's tests and start command.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Call;
import stubserver.StubServer.Endpoint;
import stubserver.StubServer.Reply;

/** Sign-in, profile, storage, security options, address book and shares. */
final class AccountApi {

    private static final String OPTIONS_NS = "http://www.api.rest.jam.ixlalor.com/optionsinfosresponse";

    private final StubServer server;
    private final Store store;
    private final Directory directory;
    private final FileApi files;
    private final SecureRandom random = new SecureRandom();

    AccountApi(StubServer server, Store store, Directory directory, FileApi files) {
        this.server = server;
        this.store = store;
        this.directory = directory;
        this.files = files;
    }

    void register(Map<String, Endpoint> map) {
        map.put("/authentication", this::authenticate);
        map.put("/disconnect", this::disconnect);
        map.put("/options/optionsinfos", this::options);
        map.put("/account/myaccountinformation", c -> profile(c.account()));
        map.put("/account/updatemyaccountinformation", this::updateProfile);
        map.put("/account/myaccountprofilepicture", this::picture);
        map.put("/storage/getstorageinformation", this::storage);
        map.put("/contacts/listprivatecontact", c -> listBook(c, false));
        map.put("/contactgroups/liscontactgroup", c -> listBook(c, true));
        map.put("/contactgroups/listcontactbycontactgroup", this::listMembers);
        map.put("/contacts/getcontactinformation", this::contactInformation);
        map.put("/contacts/deletecontact", this::deleteContact);
        map.put("/contacts/createcontact", c -> saveContact(c, true));
        map.put("/contacts/updatecontact", c -> saveContact(c, false));
        map.put("/shares/sharebylink", this::shareByLink);
        map.put("/shares/sharebymail", this::shareByMail);
        map.put("/shares/sharebyfolder", this::shareByFolder);
        map.put("/shares/listsharebymail", this::listShares);
        map.put("/shares/resendmailshare", this::resendShare);
        map.put("/shares/updateshare", this::updateShare);
    }

    // ---- Session and account ----

    /** 412 unknown workspace, 403 wrong login or password, 411 suspended account. */
    private Reply authenticate(Call c) {
        final Document doc = Xml.parse(c.body);
        final String login = Xml.required(doc, "login");
        final String password = Xml.text(doc, "passwd") == null ? "" : Xml.text(doc, "passwd");
        final String workspace = Xml.required(doc, "workspace");
        Directory.Account account = null;
        boolean knownWorkspace = false;
        for (Directory.Account a : directory.accounts) {
            if (a.workspace.equals(workspace)) {
                knownWorkspace = true;
                if (a.login.equals(login)) {
                    account = a;
                }
            }
        }
        if (!knownWorkspace) {
            throw new ApiError(412);
        }
        if (account == null || !account.password.equals(password)) {
            throw new ApiError(403);
        }
        if (account.suspended) {
            throw new ApiError(411);
        }
        final StubServer.Session session = server.openSession(account);
        final Xml.Writer w = new Xml.Writer().open("oorest").open("authenticationresponse")
                .leaf("id", account.id).leaf("login", account.login).leaf("type", account.type)
                .leaf("mail", account.mail);
        if (account.isUser()) {
            w.leaf("item_root", account.rootId);
        } else {
            final List<Long> roots = new ArrayList<>();
            for (Directory.FolderShare fs : directory.grantsOf(account)) {
                if (store.pathOf(fs.folderId) != null && !roots.contains(fs.folderId)) {
                    roots.add(fs.folderId);
                    w.leaf("item_root", fs.folderId);
                }
            }
        }
        final Reply reply = Reply.xml(w.close("authenticationresponse").close("oorest"));
        reply.cookies.put(StubServer.SESSION_COOKIE, session.token + "; Path=/; HttpOnly");
        reply.cookies.put("workspace", URLEncoder.encode(workspace, StandardCharsets.UTF_8) + "; Path=/");
        return reply;
    }

    private Reply disconnect(Call c) {
        server.closeSession(c.session);
        final Reply reply = Reply.xml(new Xml.Writer().open("oorest").open("disconnectresponse")
                .close("disconnectresponse").close("oorest"));
        reply.cookies.put(StubServer.SESSION_COOKIE, "; Path=/; Max-Age=0");
        return reply;
    }

    /** The options of the requested category (the one of options.xml; any other has none). */
    private Reply options(Call c) {
        final String category = Xml.text(Xml.parse(c.body), "category");
        final Xml.Writer w = new Xml.Writer().openNs("oorest", OPTIONS_NS).open("optionsinfosresponse");
        if (directory.optionsCategory.equals(category)) {
            for (Directory.Option o : directory.options) {
                w.open("property").leaf("name", o.name).leaf("defaultValue", o.value)
                        .leaf("enable", o.enabled).leaf("usermodifiable", o.userModifiable).close("property");
            }
        }
        return Reply.xml(w.close("optionsinfosresponse").close("oorest"));
    }

    private Reply profile(Directory.Account a) {
        return Reply.xml(new Xml.Writer().open("oorest").open("myaccountinformation")
                .leaf("id", a.id).leaf("login", a.login).leaf("name", a.name).leaf("firstname", a.firstname)
                .leaf("mail", a.mail).leaf("tel", a.tel).leaf("address", a.address).leaf("city", a.city)
                .leaf("zipcode", a.zipcode).leaf("country", a.country).leaf("society", a.society)
                .close("myaccountinformation").close("oorest"));
    }

    /** Updates the fields sent; the id must be the signed-in account's. */
    private Reply updateProfile(Call c) {
        final Document doc = Xml.parse(c.body);
        final Directory.Account a = c.account();
        if (Xml.requiredLong(doc, "id") != a.id) {
            throw new ApiError(403);
        }
        a.mail = or(Xml.text(doc, "mail"), a.mail);
        a.name = or(Xml.text(doc, "name"), a.name);
        a.firstname = or(Xml.text(doc, "firstname"), a.firstname);
        a.tel = or(Xml.text(doc, "tel"), a.tel);
        a.address = or(Xml.text(doc, "address"), a.address);
        a.city = or(Xml.text(doc, "city"), a.city);
        a.zipcode = or(Xml.text(doc, "zipcode"), a.zipcode);
        a.country = or(Xml.text(doc, "country"), a.country);
        a.society = or(Xml.text(doc, "society"), a.society);
        return profile(a);
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /** The picture file named in the data file; 204 when the account has none. */
    private Reply picture(Call c) {
        final Directory.Account a = c.account();
        if (a.picture == null || !a.picture.isFile()) {
            return Reply.noContent();
        }
        return Reply.file(a.picture, FileApi.mimeType(a.picture.getName()));
    }

    /** Quota from the data file (negative = unlimited), use from the bytes stored. */
    private Reply storage(Call c) {
        final Directory.Account a = c.account();
        final long used = a.isUser() ? store.bytesUnder(a.login) : 0;
        final long available = a.quota < 0 ? -1 : Math.max(0, a.quota - used);
        return Reply.xml(new Xml.Writer().open("oorest").open("storageinformationresponse")
                .leaf("global", a.quota).leaf("used", used).leaf("available", available)
                .close("storageinformationresponse").close("oorest"));
    }

    // ---- Address book ----

    private void entry(Xml.Writer w, Directory.Entry e, Directory.Account owner) {
        final String tag = e.group ? "contactgroup" : "contact";
        w.open(tag).leaf("id", e.id).leaf("name", e.name).leaf("firstname", e.firstname).leaf("mail", e.mail);
        if (!e.group) {
            // A contact that signs in with an account has a password ("scheme://value").
            final Directory.Account signIn = e.login == null ? null : directory.account(e.login);
            w.leaf("type", e.type).leaf("accountid", owner.id).leaf("society", e.society)
                    .leaf("functions", e.functions).leaf("department", e.department).leaf("address", e.address)
                    .leaf("city", e.city).leaf("zipcode", e.zipcode).leaf("country", e.country).leaf("tel", e.tel)
                    .leaf("login", e.login).leaf("passwd", signIn == null ? null : "plain://" + signIn.password)
                    .leaf("status", e.status);
        }
        w.open("rightlist").leaf("read", e.read).leaf("write", e.write).leaf("delete", e.delete)
                .leaf("update", e.update).leaf("share", e.share).close("rightlist");
        w.close(tag);
    }

    private Reply listBook(Call c, boolean groups) {
        final String tag = groups ? "contactgrouplistresponse" : "privatecontactlistresponse";
        final Xml.Writer w = new Xml.Writer().open("oorest").open(tag);
        for (Directory.Entry e : c.account().book) {
            if (e.group == groups) {
                entry(w, e, c.account());
            }
        }
        return Reply.xml(w.close(tag).close("oorest"));
    }

    /** An entry of the signed-in account's address book; 404 when it has none with that id. */
    private Directory.Entry ownEntry(Call c, long id) {
        final Directory.Entry e = directory.entry(c.account(), (int) id);
        if (e == null) {
            throw new ApiError(404);
        }
        return e;
    }

    private Reply listMembers(Call c) {
        final Directory.Entry group = ownEntry(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        if (!group.group) {
            throw new ApiError(400);
        }
        final Xml.Writer w = new Xml.Writer().open("oorest").open("contactbygroupcontactlistresponse");
        for (int member : group.members) {
            final Directory.Entry e = directory.entry(c.account(), member);
            if (e != null) {
                entry(w, e, c.account());
            }
        }
        return Reply.xml(w.close("contactbygroupcontactlistresponse").close("oorest"));
    }

    private Reply contactInformation(Call c) {
        final Directory.Entry e = ownEntry(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        final Xml.Writer w = new Xml.Writer().open("oorest").open("contactinformationresponse");
        entry(w, e, c.account());
        return Reply.xml(w.close("contactinformationresponse").close("oorest"));
    }

    private static Reply contactResponse(int id) {
        return Reply.xml(new Xml.Writer().open("oorest").open("contactresponse").open("contact").leaf("id", id)
                .close("contact").close("contactresponse").close("oorest"));
    }

    /** Removes the entry, its place in groups and the folders shared with it. */
    private Reply deleteContact(Call c) {
        final Directory.Entry e = ownEntry(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        c.account().book.remove(e);
        for (Directory.Entry other : c.account().book) {
            other.members.remove(e.id);
        }
        directory.folderShares.removeIf(fs -> fs.owner == c.account() && fs.contactId == e.id);
        return contactResponse(e.id);
    }

    /** Creates or updates a private contact; a contact needs a name or a first name. */
    private Reply saveContact(Call c, boolean create) {
        final Document doc = Xml.parse(c.body);
        final List<Element> found = Xml.all(doc, "contact");
        if (found.isEmpty()) {
            throw new ApiError(400);
        }
        final Element in = found.get(0);
        final Directory.Entry e;
        if (create) {
            e = new Directory.Entry();
        } else {
            e = ownEntry(c, Xml.requiredLong(in, "id"));
            if (e.group) {
                throw new ApiError(400);
            }
        }
        final String name = or(Xml.text(in, "name"), e.name);
        final String firstname = or(Xml.text(in, "firstname"), e.firstname);
        if (name.isEmpty() && firstname.isEmpty()) {
            throw new ApiError(400);
        }
        e.name = name;
        e.firstname = firstname;
        e.mail = or(Xml.text(in, "mail"), e.mail);
        e.tel = or(Xml.text(in, "tel"), e.tel);
        e.society = or(Xml.text(in, "society"), e.society);
        e.department = or(Xml.text(in, "department"), e.department);
        e.functions = or(Xml.text(in, "functions"), e.functions);
        e.address = or(Xml.text(in, "address"), e.address);
        e.city = or(Xml.text(in, "city"), e.city);
        e.zipcode = or(Xml.text(in, "zipcode"), e.zipcode);
        e.country = or(Xml.text(in, "country"), e.country);
        final String type = Xml.text(in, "type");
        if (type != null && !type.isEmpty()) {
            e.type = type;
        }
        final String status = Xml.text(in, "status");
        if (status != null && !status.isEmpty()) {
            e.status = (int) Xml.parseLong(status);
        }
        final List<Element> rights = Xml.all(in, "rightlist");
        if (!rights.isEmpty()) {
            final Element r = rights.get(0);
            e.read = Xml.flag(r, "read", e.read);
            e.write = Xml.flag(r, "write", e.write);
            e.update = Xml.flag(r, "update", e.update);
            e.delete = Xml.flag(r, "delete", e.delete);
            e.share = Xml.flag(r, "share", e.share);
        }
        if (create) {
            e.id = directory.newEntryId();
            c.account().book.add(e);
        }
        return contactResponse(e.id);
    }

    // ---- Shares ----

    /** Items sent by id; each must be readable and shareable by the account. */
    private List<Long> shareableItems(Call c, List<Element> ids) {
        final List<Long> items = new ArrayList<>();
        for (Element id : ids) {
            final FileApi.Access a = files.access(c.account(), Xml.parseLong(id.getTextContent()));
            if (!a.read || !a.share) {
                throw new ApiError(403);
            }
            items.add(a.id);
        }
        if (items.isEmpty()) {
            throw new ApiError(400);
        }
        return items;
    }

    private Reply shareByLink(Call c) {
        final Document doc = Xml.parse(c.body);
        final Directory.Share s = new Directory.Share();
        final List<Element> ids = new ArrayList<>();
        for (Element item : Xml.all(doc, "item")) {
            ids.addAll(Xml.all(item, "id"));
        }
        s.items.addAll(shareableItems(c, ids));
        s.byLink = true;
        s.owner = c.account();
        s.created = System.currentTimeMillis();
        s.endDate = Xml.clientDate(Xml.text(doc, "enddate"));
        s.id = directory.newShareId();
        final byte[] token = new byte[12];
        random.nextBytes(token);
        final StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        s.url = c.origin() + "/easyshare/link/" + hex;
        directory.shares.add(s);
        return Reply.xml(new Xml.Writer().open("oorest").open("sharebylinkresponse").open("share")
                .leaf("id", s.id).leaf("url", s.url).close("share").close("sharebylinkresponse").close("oorest"));
    }

    /** Recipients are address book contacts, the members of groups, and plain addresses. */
    private Reply shareByMail(Call c) {
        final Document doc = Xml.parse(c.body);
        final Directory.Account owner = c.account();
        final Directory.Share s = new Directory.Share();
        s.items.addAll(shareableItems(c, Xml.all(doc, "itemid")));
        final Map<Integer, Directory.Entry> recipients = new LinkedHashMap<>();
        for (Element list : Xml.all(doc, "sharecontacts")) {
            for (Element contact : Xml.children(list, "contact")) {
                final Directory.Entry e = ownEntry(c, Xml.requiredLong(contact, "id"));
                recipients.put(e.id, e);
            }
            for (Element group : Xml.children(list, "contactgroup")) {
                final Directory.Entry g = ownEntry(c, Xml.requiredLong(group, "id"));
                for (int member : g.members) {
                    final Directory.Entry e = directory.entry(owner, member);
                    if (e != null) {
                        recipients.put(e.id, e);
                    }
                }
            }
            for (Element mail : Xml.children(list, "mail")) {
                final Directory.Entry e = byMail(owner, Xml.required(mail, "address"), Xml.text(mail, "name"));
                recipients.put(e.id, e);
            }
        }
        if (recipients.isEmpty()) {
            throw new ApiError(400);
        }
        s.recipients.addAll(recipients.values());
        s.owner = owner;
        s.created = System.currentTimeMillis();
        s.name = or(Xml.text(doc, "sharename"), "");
        s.endDate = Xml.clientDate(Xml.text(doc, "enddate"));
        s.id = directory.newShareId();
        directory.shares.add(s);
        return Reply.xml(new Xml.Writer().open("oorest").open("sharebymailresponse").open("share")
                .leaf("id", s.id).close("share").close("sharebymailresponse").close("oorest"));
    }

    /** The address book contact with this mail, or a new external recipient kept with the share. */
    private Directory.Entry byMail(Directory.Account owner, String address, String name) {
        for (Directory.Entry e : owner.book) {
            if (!e.group && e.mail.equalsIgnoreCase(address)) {
                return e;
            }
        }
        final Directory.Entry e = new Directory.Entry();
        e.id = directory.newEntryId();
        e.mail = address;
        e.name = name == null ? "" : name;
        e.type = "CONTACT_EXTERN";
        return e;
    }

    /** Gives contacts (and the members of groups) rights on a folder, replacing earlier ones. */
    private Reply shareByFolder(Call c) {
        final Document doc = Xml.parse(c.body);
        final Directory.Account owner = c.account();
        final FileApi.Access folder = files.access(owner, Xml.requiredLong(doc, "folderid"));
        if (!folder.file.isDirectory()) {
            throw new ApiError(400);
        }
        if (!folder.share) {
            throw new ApiError(403);
        }
        final Element root = doc.getDocumentElement();
        final List<Directory.FolderShare> grants = new ArrayList<>();
        for (Element request : Xml.all(root, "createsharebyfolderrequest")) {
            for (Element contact : Xml.children(request, "contact")) {
                final Directory.Entry e = ownEntry(c, Xml.requiredLong(contact, "id"));
                grants.add(grant(owner, folder.id, e.id, contact));
            }
            for (Element group : Xml.children(request, "contactgroup")) {
                final Directory.Entry g = ownEntry(c, Xml.requiredLong(group, "id"));
                for (int member : g.members) {
                    if (directory.entry(owner, member) != null) {
                        grants.add(grant(owner, folder.id, member, group));
                    }
                }
            }
        }
        if (grants.isEmpty()) {
            throw new ApiError(400);
        }
        for (Directory.FolderShare fs : grants) {
            directory.folderShares.removeIf(old -> old.owner == owner && old.folderId == fs.folderId
                    && old.contactId == fs.contactId);
            directory.folderShares.add(fs);
        }
        return Reply.xml(new Xml.Writer().open("oorest").open("sharebyfolderresponse").leaf("folderid", folder.id)
                .close("sharebyfolderresponse").close("oorest"));
    }

    private static Directory.FolderShare grant(Directory.Account owner, long folderId, int contactId, Element in) {
        final Directory.FolderShare fs = new Directory.FolderShare();
        fs.owner = owner;
        fs.folderId = folderId;
        fs.contactId = contactId;
        fs.read = Xml.flag(in, "read", true);
        fs.write = Xml.flag(in, "write", false);
        fs.modify = Xml.flag(in, "modify", false);
        fs.share = Xml.flag(in, "share", false);
        fs.delete = Xml.flag(in, "delete", false);
        return fs;
    }

    /** Shares by mail and by link of the account, newest first, from offset, at most limit. */
    private Reply listShares(Call c) {
        final Document doc = Xml.parse(c.body);
        final long limit = Xml.requiredLong(doc, "limit");
        final long offset = Xml.requiredLong(doc, "offset");
        final List<Directory.Share> own = new ArrayList<>();
        for (int i = directory.shares.size() - 1; i >= 0; i--) {
            if (directory.shares.get(i).owner == c.account()) {
                own.add(directory.shares.get(i));
            }
        }
        final Xml.Writer w = new Xml.Writer().open("oorest").open("listsharebymailresponse");
        for (long i = Math.max(0, offset); i < own.size() && i < offset + limit; i++) {
            share(w, own.get((int) i));
        }
        return Reply.xml(w.close("listsharebymailresponse").close("oorest"));
    }

    private void share(Xml.Writer w, Directory.Share s) {
        final String tag = s.byLink ? "shareByLinkType" : "shareByMailType";
        final String created = Xml.date(s.created);
        w.open(tag).open("share").leaf("id", s.id).leaf("name", s.name).leaf("creationdate", created).leaf("startdate", created)
                .leaf("enddate", s.endDate).leaf("enabled", s.enabled).leaf("nbdownload", 0).close("share");
        w.open("items");
        for (long id : s.items) {
            final String path = store.pathOf(id);
            if (path != null) {
                final boolean isFolder = store.file(path).isDirectory();
                final String type = store.typeOf(path);
                final String name = FileApi.nameOf(path);
                w.open(isFolder ? "folder" : "file").leaf("id", id).leaf("name", name)
                        .leaf("contenttype", isFolder ? (type == null ? "FOLDER" : type) : FileApi.mimeType(name))
                        .close(isFolder ? "folder" : "file");
            }
        }
        w.close("items").open("contacts");
        for (Directory.Entry e : s.recipients) {
            w.open("contact").leaf("id", e.id).leaf("name", e.name).leaf("firstname", e.firstname)
                    .leaf("mail", e.mail).leaf("type", e.type).close("contact");
        }
        w.close("contacts").open("contactdownloads");
        for (Directory.Entry e : s.recipients) {
            w.open("contactdownload").leaf("idcontact", e.id).leaf("nbdownload", 0).close("contactdownload");
        }
        w.close("contactdownloads").close(tag);
    }

    private Directory.Share ownShare(Call c, long id) {
        for (Directory.Share s : directory.shares) {
            if (s.id == id && s.owner == c.account()) {
                return s;
            }
        }
        throw new ApiError(404);
    }

    /** Counts a new sending of a share by mail (this stand-in sends no mail). */
    private Reply resendShare(Call c) {
        final Directory.Share s = ownShare(c, Xml.requiredLong(Xml.parse(c.body), "id"));
        if (s.byLink) {
            throw new ApiError(400);
        }
        s.resent++;
        return Reply.xml(new Xml.Writer().open("oorest").open("resendmailshareresponse").leaf("id", s.id)
                .leaf("resent", s.resent).close("resendmailshareresponse").close("oorest"));
    }

    /** Sets name, enabled and end date (empty = none) as given. */
    private Reply updateShare(Call c) {
        final Document doc = Xml.parse(c.body);
        final Directory.Share s = ownShare(c, Xml.requiredLong(doc, "id"));
        s.name = or(Xml.text(doc, "name"), s.name);
        s.enabled = Xml.flag(doc, "enabled", s.enabled);
        final String end = Xml.text(doc, "enddate");
        if (end != null) {
            s.endDate = Xml.clientDate(end);
        }
        final Xml.Writer w = new Xml.Writer().open("oorest").open("updateshareresponse");
        share(w, s);
        return Reply.xml(w.close("updateshareresponse").close("oorest"));
    }
}
