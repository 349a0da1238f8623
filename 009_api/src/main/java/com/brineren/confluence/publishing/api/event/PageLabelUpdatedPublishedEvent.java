/*
 * Extends PagePublishedEvent without new methods; its type is its only distinguishing data.
 */
package com.brineren.confluence.publishing.api.event;

public interface PageLabelUpdatedPublishedEvent extends PagePublishedEvent   {
}
