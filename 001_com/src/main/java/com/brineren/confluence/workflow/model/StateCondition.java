/*
 * Condition that holds when a page's current workflow state is one of a configured list of state
 * names. evaluateBinary reads the latest recorded state through the StateAccessor component. A
 * page with no recorded state falls back to its workflows' initial state, and the result is
 * matched against the list. The other methods render the same list as a macro parameter or as
 * readable text.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class StateCondition extends Condition {
	protected String[] states;

	public StateCondition(boolean not, String states) {
		super(not);
		this.states = MiscUtils.splitAndTrim(states);
	}

	protected boolean evaluateBinary(ValueStore valueStore)
			throws WorkflowException {
		PageState latestState = getStateAccessor().getLatestState(valueStore.getPage());
		String stateName = (latestState == null) ? null : latestState.getName();
		
		// A page with no recorded state counts as being in the initial state of its workflows.
		// When no initial state exists, the condition is false, whatever names the list holds.
		if (stateName == null) {
            State initialState = valueStore.getPageWorkflows().getInitialState();
            if (initialState == null) { //default workflow initial state hasn't been set or is empty
                return false;
            }
            stateName = initialState.getName();
		}
		
        // Matching ignores case, so a latest state of review matches a listed Review, and an empty
        // list never matches.
        for (String state : states) {
        	if (state.equalsIgnoreCase(stateName)) {
        		return true;
			}
		}  
        return false;
	}

	public String[] getStates() {
		return states;
	}

	@Override
	public void addMacroParameters(SerializableMacro macro) {
		// The parameter value is prefixed with ! when the condition is negated, ahead of the state
		// list rendered with a comma separator.
		macro.addParameter("state", ((not) ? "!" : "")
				+ MiscUtils.stringListToCommaSeparatedList(states, ","));
	}

	public String toString(ValueStore valueStore) {
		StringBuilder sb = new StringBuilder();
		sb.append("state is ");
		if (not)
			sb.append("not ");
		// The readable form joins the states with the localized word for or, padded with spaces.
		// The plain toString below uses a bare or inside braces.
		String separator = " " + ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.spaceapprovals.condition.or") + " ";
        sb.append(MiscUtils.stringListToCommaSeparatedList(states, separator));
        return sb.toString();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("state is ");
		if (not)
			sb.append("not ");
		  sb.append("{").append(MiscUtils.stringListToCommaSeparatedList(states, "or")).append("}");
		  return sb.toString();
	}
	private StateAccessor getStateAccessor() {
		return PluginContainerManager.getComponent(StateAccessor.class);
	}
}
