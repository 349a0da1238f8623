/*
 * Confluence event that pairs a page with a set of users, both kept exactly as passed in and read
 * back through the getters.
 */
package com.brineren.confluence.readack.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

/**
 * ReadAck created event
 */
public class ReadAckCreatedEvent extends ConfluenceEvent {

    private AbstractPage page;
    private Set<ConfluenceUser> users;

    public ReadAckCreatedEvent(Object source, AbstractPage page, Set<ConfluenceUser> users) {
        super(source);
        this.page = page;
        // Stores the caller's Set instance itself, so later changes to it show through getUsers.
        this.users = users;
    }

    public AbstractPage getPage() {
        return page;
    }

    public Set<ConfluenceUser> getUsers() {
        return users;
    }
}
