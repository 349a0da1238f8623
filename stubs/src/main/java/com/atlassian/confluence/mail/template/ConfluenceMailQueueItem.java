// Stand-in for the host type com.atlassian.confluence.mail.template.ConfluenceMailQueueItem: an e-mail to one
// address with a subject, a body and its MIME type, sent through the default SMTP server.
package com.atlassian.confluence.mail.template;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;

public class ConfluenceMailQueueItem extends SingleMailQueueItem {
    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        super(new Email(to).setSubject(subject).setBody(body).setMimeType(mimeType));
    }

    public void setFromAddress(String fromAddress) { getEmail().setFrom(fromAddress); }

    public void setFromName(String fromName) { getEmail().setFromName(fromName); }
}
