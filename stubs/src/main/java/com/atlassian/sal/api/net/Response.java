// Stand-in for the host type com.atlassian.sal.api.net.Response: the answer to an outgoing HTTP request.
package com.atlassian.sal.api.net;

import java.util.Map;

public interface Response {
    int getStatusCode();

    String getResponseBodyAsString() throws ResponseException;

    Map<String, String> getHeaders();
}
