/*
 * Email sent when a workflow state expires, with a subject naming the state and the page taken
 * from the context map.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class StateExpiredEventEmail extends AdHocEmail {

	public static final String STATE_NAME = "stateName";
    public static final String PAGETITLE_KEY = "pageTitle";        
    
	@Override
	public String getSubject() {
        // The state name goes first and the page title second, so the i18n text must use its
        // placeholders in that order.
        return ConfluenceActionSupport.getTextStatic(
                "com.brineren.state.notification.expired.subject", 
                new String[] {
                	(String) getContextProperties().get(STATE_NAME),
                	(String) getContextProperties().get(PAGETITLE_KEY) });
	}

	@Override
	public String getTemplateName() {
		return "state-expired";
	}
}
