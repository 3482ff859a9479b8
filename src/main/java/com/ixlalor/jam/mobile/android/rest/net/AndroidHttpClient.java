/*
 * Builds an Apache DefaultHttpClient with fixed timeouts, a user agent and a thread-safe pool of
 * up to ten connections, with plain http on port 80 and https on 443. newInstance assembles the
 * parameters and the pool, then calls reloadHttpsConnection, which reads the strong-SSL preference
 * and registers the matching https socket factory. Calling reloadHttpsConnection again later
 * replaces the https scheme in the same shared registry, so new connections follow the new
 * setting. The nested factory opens TLS sockets from its own SSLContext and carries out the
 * connect and layering steps the client asks for.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP client of the REST calls: one connection manager shared by every thread, https checked
 * by the platform (trusted certificate, matching host name) when strong SSL is chosen, else
 * accepting any certificate.
 */
public class AndroidHttpClient extends DefaultHttpClient {

    /**
     * Sixty seconds, used as both the connect timeout and the read timeout of each socket.
     */
    private static final int SOCKET_TIMEOUT = 60 * 1000;
    private static final int MAX_CONNECTIONS = 10;

    private AndroidHttpClient(final ClientConnectionManager manager, final HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(final String userAgent, final Context context) {
        final HttpParams params = new BasicHttpParams();
        // With stale checking off, a pooled connection that the server has closed is not probed
        // before reuse, so the request that reuses it may fail instead.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);

        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // One manager per client, shared by every thread that uses it; pooled connections are
        // reused per route.
        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(registry);
        // Both limits are 10, so a single host can take every pooled connection, and an eleventh
        // concurrent request waits for one to be released.
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        final AndroidHttpClient client = new AndroidHttpClient(manager, params);
        // https is registered only here, after construction, because the choice depends on a
        // preference read from the context.
        client.reloadHttpsConnection(context);
        return client;
    }

    /**
     * Registers https again, strict or permissive as the strong SSL preference now says.
     */
    public void reloadHttpsConnection(final Context context) {
        // A missing preference counts as true, so a fresh install uses the platform
        // SSLSocketFactory.
        final boolean strong = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).getBoolean(
                "pref_use_strong_ssl", true);
        final LayeredSocketFactory factory = strong ? SSLSocketFactory.getSocketFactory() : new TrustAllSocketFactory();
        // register replaces any earlier https scheme, so this method can be called again when the
        // preference changes, without building a new client.
        getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
    }

    /**
     * TLS sockets that accept any certificate and any host name.
     */
    private static class TrustAllSocketFactory implements LayeredSocketFactory {

        private final javax.net.ssl.SSLSocketFactory sockets;

        TrustAllSocketFactory() {
            try {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
                sockets = sslContext.getSocketFactory();
            } catch (final GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            return sockets.createSocket();
        }

        @Override
        public Socket connectSocket(final Socket sock, final String host, final int port,
                final InetAddress localAddress, final int localPort, final HttpParams params) throws IOException {
            // Uses the socket the client already created through createSocket, or makes one if
            // none was given.
            final Socket socket = sock != null ? sock : createSocket();
            // Binds only when a local address or a positive port is asked for; a negative port
            // becomes 0, which lets the system pick one.
            if (localAddress != null || localPort > 0) {
                socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
            }
            // The connect and read timeouts come from the request parameters, which hold the 60 s
            // set in newInstance unless a caller overrides them.
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return socket;
        }

        @Override
        public boolean isSecure(final Socket sock) {
            // Always true: sockets made by this factory come from the TLS context.
            return true;
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                throws IOException {
            // Layers TLS over an already connected socket, such as one opened through a proxy;
            // autoClose decides whether closing the TLS socket also closes the one below.
            return sockets.createSocket(socket, host, port, autoClose);
        }
    }
}
