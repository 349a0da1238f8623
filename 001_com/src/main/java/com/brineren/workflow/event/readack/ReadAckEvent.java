/*
 * Root of the read-ack events, extending Confluence's Contented and adding no members.
 */
package com.brineren.workflow.event.readack;

import com.atlassian.confluence.event.events.content.Contented;

public interface ReadAckEvent extends Contented
{
}
