/*
 * Event class with no members, so only its type is meaningful to listeners.
 */
package com.brineren.confluence.workflow.events;

public class GlobalWorkflowLinkedToCategoryEvent {

}
