// Stand-in for the host type com.atlassian.mail.server.MailServerManager: the configured mail servers (one SMTP
// server at 127.0.0.1 that records what it sends).
package com.atlassian.mail.server;

import com.atlassian.confluence.jmx.JmxSMTPMailServer;

public class MailServerManager {
    private final SMTPMailServer smtpMailServer =
            new JmxSMTPMailServer(System.getProperty("standin.mail.from", "confluence@127.0.0.1"), "[Confluence]", "${fullname} (Confluence)");

    public SMTPMailServer getDefaultSMTPMailServer() {
        return smtpMailServer;
    }

}
