/*
 * Contract for a named table with a description and a template name.
 */
package com.brineren.confluence.adhoclists.model;

public interface Table {
	String getName();
	
	String getDescription();
	
	String getTemplateName();
	
	void clear();

	Table toMock();
}
