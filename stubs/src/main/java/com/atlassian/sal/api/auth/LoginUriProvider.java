// Stand-in for the host type com.atlassian.sal.api.auth.LoginUriProvider: the URL of the login page that returns to
// a given URL.
package com.atlassian.sal.api.auth;

import standin.HostService;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@HostService({"loginUriProvider"})
public class LoginUriProvider {
    public URI getLoginUri(URI returnUri) {
        // the host's login page, which goes back to a path on this site
        String back = returnUri.getRawPath() + (returnUri.getRawQuery() == null ? "" : "?" + returnUri.getRawQuery());
        return URI.create("/standin/login?os_destination=" + URLEncoder.encode(back, StandardCharsets.UTF_8));
    }
}
