/*
 * Marker extending PagePublishedEvent with no members; its type alone distinguishes it.
 */
package com.brineren.confluence.publishing.api.event;

public interface PageRestoredPublishedEvent extends PagePublishedEvent   {
}
