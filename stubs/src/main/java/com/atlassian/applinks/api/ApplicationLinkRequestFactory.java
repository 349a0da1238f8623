// Stand-in for the host type com.atlassian.applinks.api.ApplicationLinkRequestFactory: requests to the linked
// application, signed with the link's credentials (basic authentication here).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.DefaultRequestFactory;
import com.atlassian.sal.api.net.Request;

public class ApplicationLinkRequestFactory {
    private final String user;
    private final String password;

    public ApplicationLinkRequestFactory(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public DefaultRequestFactory.HttpRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        if (user == null) {
            throw new CredentialsRequiredException("no credentials for the application link");
        }
        return new DefaultRequestFactory().createRequest(methodType, url).addBasicAuthentication(null, user, password);
    }
}
