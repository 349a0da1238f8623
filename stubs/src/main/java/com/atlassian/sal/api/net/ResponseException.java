// Stand-in for the host type com.atlassian.sal.api.net.ResponseException.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

}
