// Stand-in for the host type com.atlassian.mail.queue.SingleMailQueueItem: one e-mail, sent through the default SMTP
// server.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    public void send() throws MailException {
        MailFactory.getServerManager().getDefaultSMTPMailServer().send(email);
    }
}
