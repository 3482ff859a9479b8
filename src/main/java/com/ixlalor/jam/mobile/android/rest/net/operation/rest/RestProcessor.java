/*
 * Holds one process-wide HTTP client, cookie store and context, and sends caller-built requests to
 * the configured host, turning non-200 answers into exceptions. init stores the application
 * context and builds the user agent; getInstance(Context) must then create the instance, because
 * the no-argument getInstance passes null and the constructor throws while no instance exists.
 * Each request picks http or https from a stored preference, sets the full URI, retries once on
 * socket errors or timeouts, and maps 401 to UserNotLoggedException and other non-200 codes to
 * JamHttpResponseException. On failure the response body is buffered and logged before its error
 * code is parsed from it.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.net.AndroidHttpClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * REST calls
 */
public class RestProcessor {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "RestProcessor";

    /**
     * Created once under lock by either getInstance overload and then shared by every caller.
     */
    private static RestProcessor instance;

    /**
     * Shared by all requests; the constructor binds the cookie store into it, so cookies set by
     * one response are sent with later requests.
     */
    private volatile HttpContext httpContext;

    // Initialized to be thread safe
    private volatile CookieStore cookieStore;

    // Initialized to be thread safe
    private volatile AndroidHttpClient httpclient;

    /**
     * Set by init and read by the static preference helpers and both request methods, so those
     * calls need init to have run first.
     */
    private static Context context;

    /**
     * Stays empty if init was not called or the package lookup failed; the constructor reads it,
     * so init must run before the instance is created for the client to carry a real agent.
     */
    private static String USER_AGENT = "";

    /**
     * Returns a new BrowserCompatSpec on each call; the constructor registers it and selects it as
     * the client's cookie policy.
     */
    private static final CookieSpecFactory csf = new CookieSpecFactory() {
        @Override
        public CookieSpec newInstance(final HttpParams params) {
            return new BrowserCompatSpec();
        }
    };

    /**
     * Guards instance so that concurrent first calls build only one RestProcessor.
     */
    private static Object lock = new Object();

    /**
     * Constructor
     * 
     * @param context
     */
    private RestProcessor(final Context context) {
        super();
        // getInstance() reaches here with null, so the no-argument overload works only after
        // getInstance(Context) has built the instance.
        if (context == null) {
            throw new IllegalStateException("Call init() with Application Context first");
        }
        httpContext = new BasicHttpContext();
        cookieStore = new BasicCookieStore();
        // HttpClient looks up the store under this attribute, so every execution with httpContext
        // reads and updates cookieStore.
        httpContext.setAttribute("http.cookie-store", cookieStore);
        // Uses the constructor argument, not the static context, and the USER_AGENT value current
        // at this moment.
        httpclient = AndroidHttpClient.newInstance(USER_AGENT, context);

        // Use browser-compatible cookie handling
        httpclient.getCookieSpecs().register("easy", csf);
        // Registering alone does not make the client use the spec; this policy parameter is what
        // selects it by name.
        httpclient.getParams().setParameter("http.protocol.cookie-policy", "easy");
    }

    /**
     * Setter for the REST client step. Call this method once at the startup.
     * 
     * @param aContext
     */
    public static void init(final Context aContext) {
        // Kept statically so that static helpers and URL building can reach preferences and
        // Configuration without an instance.
        RestProcessor.context = aContext;

        try {
            final PackageInfo info = RestProcessor.context.getPackageManager().getPackageInfo(
                    RestProcessor.context.getPackageName(), 0);
            // Only the last token differs between phone and tablet; versionName comes from the
            // installed package.
            if (AndroidUtils.isPhoneDevice(context)) {
                USER_AGENT = "oomobile/" + info.versionName + " (easyshare;android;mobile)";
            } else {
                USER_AGENT = "oomobile/" + info.versionName + " (easyshare;android;tablet)";
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // On lookup failure the agent keeps its previous value, which is empty on the first
            // call.
            Log.w(TAG, e);
        }
    }

    /**
     * Singleton
     */
    public static RestProcessor getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new RestProcessor(null);
            }
            return instance;
        }
    }

    /**
     * Singleton
     * 
     * @param context
     * @return
     */
    public static RestProcessor getInstance(final Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new RestProcessor(context);
            }
            return instance;
        }
    }

    /**
     * Set it to true if the web service is in SSL
     */
    public static void setUseSSL(final boolean useSSL) {
        // Stored in private preferences and committed synchronously; both request methods read it
        // on each call, so the change applies to the next request without rebuilding the client.
        final SharedPreferences.Editor ed = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE)
                .edit();
        ed.putBoolean("pref_use_ssl", useSSL);
        ed.commit();
    }

    /**
     * Getter for protocol.
     * 
     * @return the useSLL
     */
    public static boolean useSLL() {
        return context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).getBoolean("pref_use_ssl",
                false);
    }

    /**
     * Set it to true to use strong SSL
     */
    public static void setUseStrongSSL(final boolean useStrongSSL) {
        Log.i("Ixlalor", "setUseStrongSSL : " + useStrongSSL);
        // Stored in the same preferences file as the SSL flag, under its own key, after the value
        // is logged.
        SharedPreferences.Editor ed = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).edit();
        ed.putBoolean("pref_use_strong_ssl", useStrongSSL);
        ed.commit();
    }

    /**
     * Getter for strong SSL.
     * 
     * @return the useStrongSSL
     */
    public static boolean useStrongSSL() {
        // Defaults to false when never set; each call logs the value it read.
        final boolean result = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE)
                .getBoolean("pref_use_strong_ssl", false);
        Log.i("Ixlalor", "getUseStrongSSL : " + result);
        return result;
    }

    /**
     * Execute a request
     * 
     * @param resourceUrl
     *            the resource url
     * @return the http response
     * @throws UserNotLoggedException
     * @throws IOException
     */
    public HttpResponse executeRestRequest(final String resourceUrl, final HttpRequestBase httpRequest)
            throws UserNotLoggedException, JamHttpResponseException, IOException {
        String schema;
        if (useSLL()) {
            schema = "https://";
        } else {
            schema = "http://";
        }

        try {
            httpRequest.setURI(new URI(schema + Configuration.getHostUrl(context)
                    + "/easyshare/api/rest" + resourceUrl));
        } catch (final URISyntaxException e) {
            // A malformed URL surfaces as an unchecked IllegalArgumentException naming the
            // relative path, not as IOException.
            throw new IllegalArgumentException("URL ERROR : " + resourceUrl, e);
        }
        httpRequest.addHeader("Accept-Language", Locale.getDefault().getLanguage());
        HttpResponse httpResponse = null;

        try {
            // A SocketException or InterruptedIOException triggers exactly one more attempt with
            // the same request; if that attempt fails too, its exception propagates to the caller.
            httpResponse = httpclient.execute(httpRequest, httpContext);
        } catch (final SocketException e) {
            // Retry if the server dropped connection on us
            JamLogger.d(this, "Socket error, retry request", e);
            httpResponse = httpclient.execute(httpRequest, httpContext);
        } catch (final InterruptedIOException e) {
            // Retry if a timeout happens
            JamLogger.d(this, "Connection timeout, retry request", e);
            httpResponse = httpclient.execute(httpRequest, httpContext);
        } catch (final NoHttpResponseException e) {
            // No retry here: the request is logged and the exception rethrown.
            JamLogger.d(this, "NoHttpResponseException Exception", e);
            printRequest(httpRequest);
            throw e;
        }

        // Only 200 counts as success: 401 becomes UserNotLoggedException, and every other code,
        // 201 or 204 included, becomes JamHttpResponseException.
        final int code = httpResponse.getStatusLine().getStatusCode();
        if (code == 401) {
            printRequest(httpRequest);
            printResponse(httpRequest, httpResponse, true);
            throw new UserNotLoggedException();
        } else if (code != 200) {
            printRequest(httpRequest);
            printResponse(httpRequest, httpResponse, true);
            // Runs after printResponse, which has replaced the entity with a buffered copy, so the
            // body already read for logging can be parsed again here.
            final String jamCode = parseJamError(httpResponse);
            throw new JamHttpResponseException(code, httpResponse.getStatusLine().toString(), jamCode);
        }

        // The caller gets the response with its entity unread and must consume it.
        return httpResponse;
    }

    /**
     * Execute a request
     * 
     * @param url
     *            the url relative to the host
     * @return the http response
     * @throws UserNotLoggedException
     * @throws IOException
     */
    public HttpResponse executeRequest(final String url, final HttpRequestBase httpRequest)
            throws UserNotLoggedException, JamHttpResponseException, IOException {
        // Same flow as executeRestRequest, but url follows the host directly with no REST prefix,
        // the User-Agent header is set explicitly and a default workspace cookie is ensured.
        String schema;
        if (useSLL()) {
            schema = "https://";
        } else {
            schema = "http://";
        }
        try {
            httpRequest.setURI(new URI(schema + Configuration.getHostUrl(context) + url));
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException("URL ERROR : " + url, e);
        }
        httpRequest.addHeader("Accept-Language", Locale.getDefault().getLanguage());
        httpRequest.addHeader("User-Agent", USER_AGENT);

        // The name match ignores case; a workspace cookie already in the store, such as one set by
        // the server, is kept, and the default is added only when none exists.
        boolean workspaceCookieExists = false;
        // Add a default workspace cookie when none is set
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equalsIgnoreCase("workspace")) {
                workspaceCookieExists = true;
                break;
            }
        }

        if (!workspaceCookieExists) {
            BasicClientCookie workspaceCookie = new BasicClientCookie("workspace", "extranetv4");
            cookieStore.addCookie(workspaceCookie);
        }

        HttpResponse httpResponse = null;
        // Unlike executeRestRequest, every request is logged before sending, not only on failure.
        printRequest(httpRequest);

        try {
            httpResponse = httpclient.execute(httpRequest, httpContext);
        } catch (final SocketException e) {
            // Retry if the server dropped connection on us
            JamLogger.d(this, "Socket error, retry request", e);
            httpResponse = httpclient.execute(httpRequest, httpContext);
        } catch (final InterruptedIOException e) {
            // Retry if a timeout happens
            JamLogger.d(this, "Connection timeout, retry request", e);
            httpResponse = httpclient.execute(httpRequest, httpContext);
        } catch (final NoHttpResponseException e) {
            JamLogger.d(this, "NoHttpResponseException Exception", e);
            printRequest(httpRequest);
            throw e;
        }

        final int code = httpResponse.getStatusLine().getStatusCode();
        if (code == 401) {
            printRequest(httpRequest);
            printResponse(httpRequest, httpResponse, true);
            throw new UserNotLoggedException();
        } else if (code != 200) {
            printRequest(httpRequest);
            printResponse(httpRequest, httpResponse, true);
            String jamCode = parseJamError(httpResponse);
            throw new JamHttpResponseException(code, httpResponse.getStatusLine().toString(), jamCode);
        }

        return httpResponse;
    }

    public void close() {
        // Shuts down connections of the client shared by every holder of the singleton.
        httpclient.getConnectionManager().shutdown();
    }

    public void clearCookies() {
        // Drops all cookies, session ones included; the next executeRequest adds the default
        // workspace cookie again.
        cookieStore.clear();
    }

    public void reloadHttpsConnection(final Context context) {
        // Delegates to the client with the given context rather than the stored one.
        httpclient.reloadHttpsConnection(context);
    }

    /**
     * Returns the text of the first element named code in the XML body, or the status code as a
     * string when there is no body, no such element or the body fails to parse.
     */
    private String parseJamError(final HttpResponse httpResponse) {
        String code = null;
        if (httpResponse.getEntity() != null) {
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                final XmlPullParser parser = factory.newPullParser();

                // Reads the buffered entity left by printResponse; the body is decoded as UTF-8
                // whatever the response headers declare.
                parser.setInput(httpResponse.getEntity().getContent(), "utf-8");

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("code")) {
                            // The loop stops at the first match, so later code elements are
                            // ignored.
                            code = parser.nextText();
                            break;
                        } else {
                            System.out.println("Start tag " + parser.getName());
                        }
                    }
                    eventType = parser.next();
                }
            } catch (final Exception e) {
                // Any parse or read error is only logged, so the method falls back to the status
                // code instead of failing.
                JamLogger.d(this, "Error while parsing jam error code", e);
            }
        }

        if (code == null) {
            // Example: a 404 answer with an HTML body yields "404".
            code = Integer.toString(httpResponse.getStatusLine().getStatusCode());
        }
        return code;
    }

    /**
     * Print the response request and the response content.
     * 
     * @param request
     *            HttpRequestBase request.
     * @param printContent
     *            boolean : use this flag to print or not the response content.
     */
    private void printResponse(final HttpRequestBase request, final HttpResponse response,
            final boolean printContent) {

        // Every failure while logging is caught, so logging cannot replace the status-based
        // exception the callers throw next.
        try {
            JamLogger.d(this, request.getMethod() + " " + response.getStatusLine() + " " + request.getURI());
            for (Header header : response.getAllHeaders()) {
                JamLogger.d(this, header.getName() + " : " + header.getValue());
            }
            // Buffered first, so that the error code can still be parsed from the logged body.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            JamLogger.d(this, EntityUtils.toString(response.getEntity()));
        } catch (final RuntimeException pException) {
            JamLogger.d(this, "Read response exception", pException);
        } catch (final Exception pException) {
            JamLogger.d(this, "Read response exception", pException);
        }
    }

    private void printRequest(final HttpRequestBase request) {
        try {
            // Logs method, URI, headers and only the names of stored cookies.
            JamLogger.d(this, request.getMethod() + " " + request.getURI());
            for (Header header : request.getAllHeaders()) {
                JamLogger.d(this, header.getName() + " : " + header.getValue());
            }
            List<Cookie> cookies = cookieStore.getCookies();
            for (Cookie cookie : cookies) {
                // Only the name: cookie values may hold session tokens
                JamLogger.d("COOKIE", "Local cookie: " + cookie.getName());
            }
            // The cast holds only for requests that carry a body, such as POST; for others the
            // ClassCastException is caught below and logged as a warning.
            JamLogger.d(this, EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
        } catch (final RuntimeException pException) {
            Log.w(TAG, pException);
        } catch (final Exception pException) {
            Log.w(TAG, pException);
        }
    }
}
