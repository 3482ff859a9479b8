package com.ixlalor.jam.mobile.android.rest.net;

import android.content.Context;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP client of the REST calls: one connection manager shared by every thread, https checked
 * strictly (trusted certificate, matching host name) when strong SSL is chosen, else accepting any
 * certificate.
 */
public class AndroidHttpClient extends DefaultHttpClient {

    private static final int SOCKET_TIMEOUT = 60 * 1000;
    private static final int MAX_CONNECTIONS = 10;

    private AndroidHttpClient(final ClientConnectionManager manager, final HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(final String userAgent, final Context context) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);

        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(registry);
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);

        final AndroidHttpClient client = new AndroidHttpClient(manager, params);
        client.reloadHttpsConnection(context);
        return client;
    }

    /**
     * Registers https again, strict or permissive as the strong SSL preference now says.
     */
    public void reloadHttpsConnection(final Context context) {
        final boolean strong = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).getBoolean(
                "pref_use_strong_ssl", false);
        SSLSocketFactory factory;
        if (strong) {
            factory = SSLSocketFactory.getSocketFactory();
        } else {
            try {
                factory = new SSLSocketFactory(new TrustStrategy() {
                    @Override
                    public boolean isTrusted(final X509Certificate[] chain, final String authType) {
                        return true;
                    }
                }, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }
        getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, factory));
    }
}
