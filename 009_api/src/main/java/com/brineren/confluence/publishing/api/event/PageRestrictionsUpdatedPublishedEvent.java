/*
 * Adds nothing to PagePublishedEvent; listeners can tell it apart only by type.
 */
package com.brineren.confluence.publishing.api.event;

public interface PageRestrictionsUpdatedPublishedEvent extends PagePublishedEvent   {
}
