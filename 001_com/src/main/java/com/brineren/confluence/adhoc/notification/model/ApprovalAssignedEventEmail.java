/*
 * Email sent when an approval is assigned, with a subject built from the approval name and page
 * title in the context map.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class ApprovalAssignedEventEmail extends AdHocEmail {

    public static final String APPROVALNAME_KEY = "approvalName";
    public static final String ASSIGNEE_KEY = "assignee";
    public static final String PAGETITLE_KEY = "pageTitle";        
    public static final String NOTE_KEY = "assignmentNoteHtml";
    
    @Override
    public String getSubject() {
        // The first placeholder gets the approval name and the second the page title; a missing
        // key passes null, and a non-String value fails the cast with ClassCastException.
        return ConfluenceActionSupport.getTextStatic(
                "com.brineren.approval.notification.assigned.subject", 
                new String[] {
                        (String) getContextProperties().get(APPROVALNAME_KEY), 
                        (String) getContextProperties().get(PAGETITLE_KEY)
                });
    }

	@Override
	public String getTemplateName() {
		return "approval-assigned";
	}
}
