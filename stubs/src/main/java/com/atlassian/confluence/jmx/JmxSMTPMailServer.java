// Stand-in for the host type com.atlassian.confluence.jmx.JmxSMTPMailServer: Confluence's SMTP server with its
// sender-name pattern.
package com.atlassian.confluence.jmx;

import com.atlassian.mail.server.SMTPMailServer;

public class JmxSMTPMailServer extends SMTPMailServer {
    private final String fromName;

    public JmxSMTPMailServer(String defaultFrom, String prefix, String fromName) {
        super(defaultFrom, prefix);
        this.fromName = fromName;
    }

    public String getFromName() {
        return fromName;
    }
}
