/*
 * Marker type for the input passed to expanders; it declares no members.
 */
package com.brineren.confluence.workflow.rest.expander;

public interface ExpanderRequest {
}
