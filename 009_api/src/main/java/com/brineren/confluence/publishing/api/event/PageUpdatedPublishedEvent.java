/*
 * Memberless subtype of PagePublishedEvent; carries only the inherited pages and publisher.
 */
package com.brineren.confluence.publishing.api.event;

public interface PageUpdatedPublishedEvent extends PagePublishedEvent  {
}
