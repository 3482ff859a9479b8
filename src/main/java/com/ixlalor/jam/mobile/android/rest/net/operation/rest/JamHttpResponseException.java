/*
 * HTTP error that carries, beside the status code and message of HttpResponseException, a server
 * error code string that callers copy into OperationException. The two-argument constructor leaves
 * that code null, and the setter can replace it later.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest;

import org.apache.http.client.HttpResponseException;

public class JamHttpResponseException extends HttpResponseException {

    private String jamCode;

    /**
     * Creates a new HttpResponseException with the specified parameters.
     * 
     * 
     * @param statusCode
     * @param s
     * @param jamCode
     */
    public JamHttpResponseException(final int statusCode, final String s, final String jamCode) {
        super(statusCode, s);
        this.jamCode = jamCode;
    }

    public JamHttpResponseException(final int statusCode, final String s) {
        this(statusCode, s, null);
    }

    public String getJamCode() {
        return jamCode;
    }

    public void setJamCode(final String jamCode) {
        this.jamCode = jamCode;
    }

}
