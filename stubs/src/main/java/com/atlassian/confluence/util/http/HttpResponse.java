// Stand-in for the host type com.atlassian.confluence.util.http.HttpResponse: the answer to an outgoing request.
package com.atlassian.confluence.util.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HttpResponse {
    private final int statusCode;
    private final String statusMessage;
    private final byte[] body;

    public HttpResponse(int statusCode, String statusMessage, byte[] body) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.body = body;
    }

    public int getStatusCode() { return statusCode; }

    public String getStatusMessage() { return statusMessage; }

    public boolean isNotFound() { return statusCode == 404; }

    public boolean isNotPermitted() { return statusCode == 401 || statusCode == 403; }

    public boolean isFailed() { return statusCode < 200 || statusCode >= 400; }

    public InputStream getResponse() { return new ByteArrayInputStream(body); }

    /**
     * finish does nothing in this stub because the body is already held in memory, unlike
     * Confluence, where finish releases the connection behind the response.
     */
    public void finish() { }
}
