// Stand-in for the host type com.atlassian.sal.api.net.ResponseHandler.
package com.atlassian.sal.api.net;

public interface ResponseHandler<T extends Response> {
    void handle(T response) throws ResponseException;
}
