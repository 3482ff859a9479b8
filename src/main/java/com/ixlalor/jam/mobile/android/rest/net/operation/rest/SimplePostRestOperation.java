package com.ixlalor.jam.mobile.android.rest.net.operation.rest;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Execute a httpPost. To execute a simple operation. In this operation we set a body parameter and do not get a
 * specific result.
 */
public abstract class SimplePostRestOperation extends AbstractRestOperation {

    private static final long serialVersionUID = -1392395834935082168L;

    // transient because we cannot serialize a ProgressHandler
    protected transient ProgressHandler progressOperationHandler;

    /**
     * Path appended after the REST prefix by executeRestRequest.
     */
    protected String resourceUrl;

    protected SimplePostRestOperation(final String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    /**
     * Stored for subclasses. The base class ignores the handler.
     */
    @Override
    public void setProgressOperationHandler(ProgressHandler progressOperationHandler) {
        this.progressOperationHandler = progressOperationHandler;
    }

    /*
     * (non-Javadoc)
     * @see com.ixlalor.jam.mobile.android.rest.net.operation.Operation#useCache()
     */
    @Override
    public boolean useCache() {
        // Results of a POST are never served from cache.
        return false;
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
        // A new request per call avoids headers accumulating across executions.
        final HttpPost httpPost = new HttpPost();
        final String bodyContent = getBodyContent();
        // A null body sends a POST with no entity.
        if (bodyContent != null) {
            StringEntity e = new StringEntity(bodyContent, "UTF-8");
            e.setContentEncoding("UTF-8");
            e.setContentType("text/xml");
            httpPost.setEntity(e);
        }
        // Requires the singleton to have been created earlier with a context, or this throws
        // IllegalStateException.
        final RestProcessor restProcessor = RestProcessor.getInstance();
        HttpResponse httpResponse = null;
        try {
            httpResponse = restProcessor.executeRestRequest(resourceUrl, httpPost);
            // Checked only after the response arrives. An aborted operation skips parsing and
            // returns null.
            if (isAborted()) {
                return null;
            }
            return parseResponse(httpResponse);
        } catch (JamHttpResponseException e) {
            OperationException eToThrow = handleRequestFailed(e);
            if (eToThrow == null) {
                throw e;
            }
            eToThrow.setJamCode(e.getJamCode());
            throw eToThrow;
        } finally {
            // Aborting the request releases the connection in every outcome. parseResponse must
            // therefore finish reading the body before returning.
            if (!httpPost.isAborted()) {
                httpPost.abort();
            }
        }
    }

    /**
     * @param resourceUrl
     *            the resource url to set
     */
    protected void setResourceUrl(final String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    /**
     * Same mapping as the base class. It never returns null, so the rethrow-original branch is not
     * taken.
     */
    @Override
    public OperationException handleRequestFailed(HttpResponseException e) {
        if (e.getStatusCode() == 403) {
            // 403 - HTTP_FORBIDDEN
            return new OperationException(OperationException.PERMISSION_DENIED);
        } else if (e.getStatusCode() == 420) {
            return new OperationException(OperationException.ITEM_FILE_DOESNT_EXIST);
        } else {
            return new OperationException(OperationException.GENERIC_ERROR);
        }
    }

    /**
     * Base on the current instance properties, transform the current instance into a string. The string will be add in
     * the message body.
     * 
     * <p>
     * The string can be null if you don't want to add a body message to your message.
     * </p>
     * 
     * @return {@link String} the string representation of the current instance or null to use no body message.
     */
    protected abstract String getBodyContent();

    /**
     * Receives the response and generates the operation result.
     * 
     * @param httpResponse
     * @return the result of the operation.
     * @throws IOException
     */
    protected abstract Serializable parseResponse(HttpResponse httpResponse) throws IOException;

}
