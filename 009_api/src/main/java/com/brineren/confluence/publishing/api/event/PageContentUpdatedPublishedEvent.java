/*
 * Memberless marker over PagePublishedEvent, recognised solely through its type at dispatch.
 */
package com.brineren.confluence.publishing.api.event;

public interface PageContentUpdatedPublishedEvent  extends PagePublishedEvent  {
}
