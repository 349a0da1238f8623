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
        return URI.create("/login.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
