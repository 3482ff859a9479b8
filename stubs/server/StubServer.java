// Stand-in for the file storage and sharing server used by this app's tests and start command.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the file storage and sharing server: the XML REST API under
 * /easyshare/api/rest and the online-edit form /easyshare/private/webjam, on 127.0.0.1 over
 * plain HTTP and over HTTPS with a self-signed certificate made at start.
 *
 * <p>Start: {@code java -cp <classes> stubserver.StubServer <httpPort> <httpsPort> <storageFolder> [dataFolder]}
 * (see run.sh). Port 0 picks a free port.
 */
public final class StubServer {

    static final String REST_PREFIX = "/easyshare/api/rest";
    static final String WEBJAM_PATH = "/easyshare/private/webjam";
    static final String SESSION_COOKIE = "JSESSIONID";

    /** An error answered with this HTTP status and the same number as error code. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status) {
            super("status " + status);
            this.status = status;
        }
    }

    /** A signed-in client. */
    static final class Session {
        final String token;
        final Directory.Account account;
        /** Parent folder sent by upload step 1, used by step 2. */
        Long uploadParent;

        Session(String token, Directory.Account account) {
            this.token = token;
            this.account = account;
        }
    }

    /** One request as the endpoints see it. */
    static final class Call {
        final HttpExchange exchange;
        final byte[] body;
        final Session session;

        Call(HttpExchange exchange, byte[] body, Session session) {
            this.exchange = exchange;
            this.body = body;
            this.session = session;
        }

        Directory.Account account() {
            return session.account;
        }

        String contentType() {
            final String type = exchange.getRequestHeaders().getFirst("Content-Type");
            return type == null ? "" : type;
        }

        /** Scheme, address and port this request came in on. */
        String origin() {
            final InetSocketAddress local = exchange.getLocalAddress();
            final String scheme = exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            return scheme + "://" + local.getAddress().getHostAddress() + ":" + local.getPort();
        }
    }

    /** An answer: XML, raw bytes, a file, or no content. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] bytes;
        final File file;
        final Map<String, String> cookies = new HashMap<>();

        private Reply(int status, String contentType, byte[] bytes, File file) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
            this.file = file;
        }

        static Reply xml(Object xml) {
            return new Reply(200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply bytes(byte[] bytes, String contentType) {
            return new Reply(200, contentType, bytes, null);
        }

        static Reply file(File file, String contentType) {
            return new Reply(200, contentType, null, file);
        }

        static Reply noContent() {
            return new Reply(204, null, null, null);
        }

        static Reply error(int status) {
            final String xml = new Xml.Writer().open("oorest").open("error").leaf("code", status)
                    .close("error").close("oorest").toString();
            return new Reply(status, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    interface Endpoint {
        Reply handle(Call call) throws IOException;
    }

    private final Object lock = new Object();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Store store;
    private final Directory directory;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    private StubServer(File storage, File dataDir) {
        this.store = new Store(storage);
        this.directory = new Directory(dataDir, store);
        final FileApi files = new FileApi(store, directory);
        files.register(endpoints);
        new AccountApi(this, store, directory, files).register(endpoints);
    }

    /**
     * Starts the server on 127.0.0.1: plain HTTP on httpPort, HTTPS on httpsPort (0 = any free
     * port). The storage folder holds the file tree (created if missing); the data folder holds
     * accounts.xml and options.xml.
     */
    public static StubServer start(int httpPort, int httpsPort, File storage, File dataDir) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        final StubServer server = new StubServer(storage, dataDir);
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.executor = Executors.newFixedThreadPool(8);
        server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        for (HttpServer s : new HttpServer[] {server.http, server.https}) {
            s.createContext("/", server::serve);
            s.setExecutor(server.executor);
            s.start();
        }
        return server;
    }

    /** Stops both listeners and forgets all sessions. */
    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sessions.clear();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** On-disk root folder of a USER account; tests set files up by writing under it. */
    public File storageRoot(String login) {
        synchronized (lock) {
            return store.file(user(login).login);
        }
    }

    /** Item id of a file or folder under a USER account's root ("" = the root itself). */
    public long itemId(String login, String relativePath) {
        synchronized (lock) {
            final String path = relativePath.isEmpty() ? user(login).login : user(login).login + "/" + relativePath;
            return store.idOf(path);
        }
    }

    /** Whether an item is locked now. */
    public boolean isLocked(long itemId) {
        synchronized (lock) {
            return store.lockOwner(itemId) != null;
        }
    }

    private Directory.Account user(String login) {
        final Directory.Account a = directory.account(login);
        if (a == null || !a.isUser()) {
            throw new IllegalArgumentException("no USER account " + login);
        }
        return a;
    }

    Session openSession(Directory.Account account) {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        final Session session = new Session(token.toString(), account);
        sessions.put(session.token, session);
        return session;
    }

    void closeSession(Session session) {
        sessions.remove(session.token);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            final byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            reply = dispatch(exchange, body);
        } catch (ApiError e) {
            reply = Reply.error(e.status);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = Reply.error(500);
        }
        send(exchange, reply);
    }

    private Reply dispatch(HttpExchange exchange, byte[] body) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String name;
        if (path.startsWith(REST_PREFIX + "/")) {
            name = path.substring(REST_PREFIX.length());
        } else if (path.equals(WEBJAM_PATH)) {
            name = WEBJAM_PATH;
        } else {
            return Reply.error(404);
        }
        final Endpoint endpoint = endpoints.get(name);
        if (endpoint == null) {
            return Reply.error(404);
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            return Reply.error(405);
        }
        final Session session = sessionOf(exchange);
        if (session == null && !"/authentication".equals(name)) {
            return Reply.error(401);
        }
        synchronized (lock) {
            return endpoint.handle(new Call(exchange, body, session));
        }
    }

    private Session sessionOf(HttpExchange exchange) {
        final List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split("[;,]")) {
                    final String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                        final Session session = sessions.get(pair[1].trim());
                        if (session != null) {
                            return session;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        for (Map.Entry<String, String> cookie : reply.cookies.entrySet()) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie.getKey() + "=" + cookie.getValue());
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else if (reply.file != null) {
            final long length = reply.file.length();
            exchange.sendResponseHeaders(reply.status, length == 0 ? -1 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(reply.file.toPath(), out);
            }
        } else {
            exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.bytes);
            }
        }
        exchange.close();
    }

    /** A TLS context with a new self-signed key for 127.0.0.1, made with the JDK's keytool. */
    private static SSLContext selfSignedContext() throws IOException {
        final File keystore = File.createTempFile("stubserver", ".p12");
        try {
            Files.delete(keystore.toPath());
            final String password = Long.toHexString(new SecureRandom().nextLong());
            final String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
            final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            final KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore.toPath())) {
                store.load(in, password.toCharArray());
            }
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password.toCharArray());
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(keystore.toPath());
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: StubServer <httpPort> <httpsPort> <storageFolder> [dataFolder]");
            System.exit(2);
        }
        final File data = new File(args.length > 3 ? args[3] : "stubs/server/data");
        final StubServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), data);
        System.out.println("listening http=" + server.httpPort() + " https=" + server.httpsPort());
    }
}
