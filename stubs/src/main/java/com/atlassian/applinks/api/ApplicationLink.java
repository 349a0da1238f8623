// Stand-in for the host type com.atlassian.applinks.api.ApplicationLink: a link to another application (its
// name, its base URL and the credentials the link signs requests with).
package com.atlassian.applinks.api;

import java.net.URI;

public class ApplicationLink {
    private final String name;
    private final URI rpcUrl;
    private final String user;
    private final String password;

    public ApplicationLink(String name, URI rpcUrl, String user, String password) {
        this.name = name;
        this.rpcUrl = rpcUrl;
        this.user = user;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(user, password);
    }
}
