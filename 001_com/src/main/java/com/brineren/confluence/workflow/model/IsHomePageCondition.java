/*
 * True when the page in the value store is a Page that reports isHomePage(); anything else, such
 * as a blog post, gives false.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class IsHomePageCondition extends BooleanCondition {

	public IsHomePageCondition(boolean not, String ignore)
	{
		super(not, ignore);
	}
	
	@Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
		AbstractPage page = valueStore.getPage();
		//not a page, must be blog post	
		if(!(page instanceof com.atlassian.confluence.pages.Page)) {
			return false;
		} else {
			return ((com.atlassian.confluence.pages.Page)page).isHomePage();
		}
	}

	@Override
	public void addMacroParameters(SerializableMacro macro)
	{
	    // Written as a boolean that is false when negated, so ishomepage=false encodes the not
	    // form.
	    macro.addParameter("ishomepage", !not);
	}

	@Override
	public String toString(ValueStore valueStore) {
		return "Page is " + (not ?  " not the " : "") + " home page";
	}
}
