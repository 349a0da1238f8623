// Stand-in for the host type com.atlassian.applinks.api.CredentialsRequiredException: the link cannot sign the
// request for the current user.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    public CredentialsRequiredException(String message) {
        super(message);
    }
}
