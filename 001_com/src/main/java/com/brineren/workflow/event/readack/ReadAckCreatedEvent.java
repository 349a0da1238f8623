/*
 * Read-ack event that also exposes the set of Confluence users concerned.
 */
package com.brineren.workflow.event.readack;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

public interface ReadAckCreatedEvent extends ReadAckEvent
{
    Set<ConfluenceUser> getUsers();
}
