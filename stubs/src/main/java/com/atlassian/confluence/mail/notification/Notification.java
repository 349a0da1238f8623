// Stand-in for the host type com.atlassian.confluence.mail.notification.Notification: a user's watch on a content
// (or a space).
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ConfluenceUser receiver;
    private final ContentEntityObject content;
    private final Space space;

    public Notification(ConfluenceUser receiver, ContentEntityObject content, Space space) {
        this.receiver = receiver;
        this.content = content;
        this.space = space;
    }

    public ConfluenceUser getReceiver() {
        return receiver;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public Space getSpace() {
        return space;
    }
}
