// Stand-in for the host type com.atlassian.mail.server.SMTPMailServer: the outgoing mail server. Sending records the
// mail (recipient, subject, body) in memory, where the host and tests list it.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SMTPMailServer {
    private static final List<Email> SENT = Collections.synchronizedList(new ArrayList<>());

    private final String defaultFrom;
    private final String prefix;

    public SMTPMailServer(String defaultFrom, String prefix) {
        this.defaultFrom = defaultFrom;
        this.prefix = prefix;
    }

    public String getDefaultFrom() {
        return defaultFrom;
    }

    public String getPrefix() {
        return prefix;
    }

    public void send(Email email) throws MailException {
        if (email.getTo() == null || email.getTo().isEmpty()) {
            throw new MailException("No recipient");
        }
        if (email.getFrom() == null) {
            email.setFrom(defaultFrom);
        }
        SENT.add(email);
    }

    /** The mail sent so far, oldest first. */
    public static List<Email> getSentMail() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentMail() {
        SENT.clear();
    }
}
