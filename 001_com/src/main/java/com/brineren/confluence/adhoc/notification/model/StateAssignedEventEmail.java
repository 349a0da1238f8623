/*
 * Email sent when a workflow state is assigned, with a subject that names only the page title from
 * the context map.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class StateAssignedEventEmail extends AdHocEmail {

	public static final String STATE_NAME = "stateName";
    public static final String PAGETITLE_KEY = "pageTitle";        
    public static final String NOTE_KEY = "assignmentNoteHtml";
    
	@Override
	public String getSubject() {
        // Only the page title reaches the subject text, and it must be set as a String beforehand
        // or null is passed.
        return ConfluenceActionSupport.getTextStatic(
                "com.brineren.state.notification.assigned.subject", 
                new String[] {(String) getContextProperties().get(PAGETITLE_KEY) });
	}

	@Override
	public String getTemplateName() {
		return "state-assigned";
	}
}
