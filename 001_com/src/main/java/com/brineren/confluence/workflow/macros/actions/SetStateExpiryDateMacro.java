/*
 * Recomputes the state expiry date of pages in execute mode. The duedate parameter has its
 * references replaced, is parsed as a period and is added to the current time. The resulting date
 * is passed to StateService for each page returned by getPagesFromParams.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.workflow.StateService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetStateExpiryDateMacro extends AbstractActionMacro 
{
	protected static final String PARAM_DUE_DATE = "duedate";

	private static final Logger log = LoggerFactory.getLogger(SetStateExpiryDateMacro.class);

	private StateService stateService;

	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException 
	{
	    // Outside execute mode no page is touched.
	    if (!inExecuteMode(renderContext)) return "";
	    
	    List<AbstractPage> pages = getPagesFromParams(parameters, renderContext);

		String dueDateString = MapUtils.getString(parameters, PARAM_DUE_DATE);
	        
		// Stays null when duedate is blank, and null is then passed to updateExpiryDate for every
		// page.
		Date expiryDate = null;
		if(StringUtils.isNotBlank(dueDateString)) {
			// References are replaced only when the render context holds a value store; otherwise
			// the string is parsed as written.
			ValueStore valueStore = (ValueStore) renderContext.getParam("valueStore");
			if(valueStore != null) {
				dueDateString = valueStore.replaceReferences(dueDateString);
			}
			// A duedate of "P2D" gives a date two days after the moment the macro runs.
			Period dueDatePeriod = TimerUtils.parsePeriod(dueDateString);		
			 DateTime dateTime = DateTime.now();
			 expiryDate = dateTime.plus(dueDatePeriod).toDate();
		} 
		
		
		if(log.isDebugEnabled()) {
		    log.debug("Updating expiry date to: {} for pages: {}", expiryDate, pages);
		}
		
		for(AbstractPage page : pages) {
		    stateService.updateExpiryDate(page, expiryDate, false);
		}
		 
		return "";
	}

	@Override
	protected String getName() 
	{
		return "set-state-expiry";
	}

	public void setStateService(StateService stateService) {
		this.stateService = stateService;
	}

}
