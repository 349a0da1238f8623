/*
 * Marker subtype of PagePublishedEvent; declares no members, so only type identifies it.
 */
package com.brineren.confluence.publishing.api.event;

public interface PageDeletedPublishedEvent extends PagePublishedEvent   {
}
