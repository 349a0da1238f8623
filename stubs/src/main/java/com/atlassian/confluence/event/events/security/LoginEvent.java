// Stand-in for the host type com.atlassian.confluence.event.events.security.LoginEvent: published when a user logs in.
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class LoginEvent extends ConfluenceEvent {
    private final String username;
    /**
     * Stored without getters here; Confluence's LoginEvent exposes getSessionId, getRemoteHost and
     * getRemoteIP.
     */
    private final String sessionId;
    private final String remoteHost;
    private final String remoteIP;

    public LoginEvent(Object source, String username, String sessionId, String remoteHost, String remoteIP) {
        super(source);
        this.username = username;
        this.sessionId = sessionId;
        this.remoteHost = remoteHost;
        this.remoteIP = remoteIP;
    }

    public String getUsername() {
        return username;
    }

}
