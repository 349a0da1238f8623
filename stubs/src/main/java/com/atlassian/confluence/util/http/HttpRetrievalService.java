// Stand-in for the host service httpRetrievalService (com.atlassian.confluence.util.http.HttpRetrievalService):
// fetches URLs for plug-ins. Every request goes to the address of the setting standin.outgoing (by default the host's
// /standin/outgoing on 127.0.0.1, which records it), keeping the path and query of the URL asked for.
package com.atlassian.confluence.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import standin.Settings;

@standin.HostService({"httpRetrievalService"})
public class HttpRetrievalService {
    private final Settings settings;

    public HttpRetrievalService(Settings settings) {
        this.settings = settings;
    }

    public HttpRequest getDefaultRequestFor(String url) {
        return new HttpRequest(url);
    }

    public HttpResponse get(HttpRequest request) throws IOException {
        URI asked = URI.create(request.getUrl());
        String target = settings.get("standin.outgoing");
        String url = target + (asked.getRawPath() == null ? "" : asked.getRawPath())
                + (asked.getRawQuery() == null ? "" : "?" + asked.getRawQuery());
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            return new HttpResponse(status, connection.getResponseMessage(), body);
        } finally {
            connection.disconnect();
        }
    }
}
