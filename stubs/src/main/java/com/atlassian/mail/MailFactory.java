// Stand-in for the host type com.atlassian.mail.MailFactory: static access to the mail server manager.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public class MailFactory {
    private static final MailServerManager SERVER_MANAGER = new MailServerManager();

    public static MailServerManager getServerManager() {
        return SERVER_MANAGER;
    }
}
