/*
 * Content event reporting that a read acknowledgement was created on a page for a set of users.
 * getContent returns the page and getUsers returns the user set.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;

import java.util.Set;

public class ReadAckCreatedEventImpl extends ContentEvent implements ReadAckCreatedEvent {
    private final AbstractPage page;
    /**
     * Stored by reference without copying, so later changes the publisher makes to the set are
     * seen by listeners.
     */
    private final Set<ConfluenceUser> users;

    public ReadAckCreatedEventImpl(Object source, AbstractPage page, Set<ConfluenceUser> users) {
        super(source);
        this.page = page;
        this.users = users;
    }

    @Override
    public ContentEntityObject getContent() {
        return page;
    }

    @Override
    public Set<ConfluenceUser> getUsers() {
        return users;
    }
}
