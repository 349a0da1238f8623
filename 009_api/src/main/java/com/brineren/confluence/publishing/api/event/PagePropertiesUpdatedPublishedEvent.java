/*
 * Empty marker over PagePublishedEvent; all data comes from the inherited three getters.
 */
package com.brineren.confluence.publishing.api.event;

public interface PagePropertiesUpdatedPublishedEvent extends PagePublishedEvent   {
}
