// Stand-in for the host type com.atlassian.sal.api.net.ResponseProtocolException: the exchange broke the HTTP
// protocol (or the URL is no HTTP URL).
package com.atlassian.sal.api.net;

public class ResponseProtocolException extends ResponseException {

    public ResponseProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
