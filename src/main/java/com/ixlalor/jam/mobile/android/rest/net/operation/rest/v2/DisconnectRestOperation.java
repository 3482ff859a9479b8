/*
 * Logs out by posting an empty body to the disconnect path and ignoring the reply. It then clears
 * the shared RestProcessor cookies whether or not the request succeeded.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.RestProcessor;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;

public class DisconnectRestOperation extends SimplePostRestOperation {

    private static final long serialVersionUID = -1641631838469586621L;

    DisconnectRestOperation() {
        super("/disconnect");
    }

    /**
     * Body content is not use
     */
    @Override
    protected String getBodyContent() {
        // The request carries an empty string as its body.
        return "";
    }

    /**
     * parseResponse content is not use
     */
    @Override
    protected Serializable parseResponse(HttpResponse httpResponse) throws IOException {
        // Nothing is read from the reply; null is the result.
        return null;
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException {
        try {
            // Any exception from the request still propagates; finally only adds the cookie
            // clearing, before the result or the exception leaves this method.
            return super.execute();
        } finally {
            // Always clear the cookies, even if the disconnect request fails
            RestProcessor.getInstance().clearCookies();
        }
    }

}
