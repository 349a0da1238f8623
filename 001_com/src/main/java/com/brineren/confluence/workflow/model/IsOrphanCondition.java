/*
 * True when the page in the value store has no parent; anything that is not a Page, such as a blog
 * post, also counts as an orphan.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class IsOrphanCondition extends BooleanCondition {

	public IsOrphanCondition(boolean not, String ignore)
	{
		super(not, ignore);
	}
	
	@Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
		AbstractPage page = valueStore.getPage();		
		//not a page, must be blog post	
		if(!(page instanceof com.atlassian.confluence.pages.Page)) {
			// Non-pages have no parent chain, so they are treated as orphans rather than rejected.
			return true;
		} else {
			return ((com.atlassian.confluence.pages.Page)page).getParent() == null;
		}
	}

	@Override
	public void addMacroParameters(SerializableMacro macro)
	{
	    // Boolean form, false when negated.
	    macro.addParameter("isorphan", !not);
	}

	@Override
	public String toString(ValueStore valueStore) {
		if (not) return "page has a parent";
		else return "page has no parent";
	}
}
