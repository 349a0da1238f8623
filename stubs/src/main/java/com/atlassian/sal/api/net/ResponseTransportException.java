// Stand-in for the host type com.atlassian.sal.api.net.ResponseTransportException: the request could not be
// sent or no answer came (connection refused, unknown host, time-out).
package com.atlassian.sal.api.net;

public class ResponseTransportException extends ResponseException {

    public ResponseTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
