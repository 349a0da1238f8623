// Stand-in for the host type com.atlassian.confluence.util.http.HttpRequest: an outgoing GET request.
package com.atlassian.confluence.util.http;

public class HttpRequest {
    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
