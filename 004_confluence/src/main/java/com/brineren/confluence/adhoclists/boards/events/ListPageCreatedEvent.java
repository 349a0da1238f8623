/*
 * Empty event type with no fields or methods, so it carries no data.
 */
package com.brineren.confluence.adhoclists.boards.events;

	public class ListPageCreatedEvent {

}
