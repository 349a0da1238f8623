// Stand-in for the host type com.atlassian.mail.queue.MailQueueItem: a mail waiting in the mail queue.
package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

public interface MailQueueItem {
    void send() throws MailException;
}
