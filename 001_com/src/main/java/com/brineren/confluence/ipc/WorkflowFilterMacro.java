/*
 * Filter macro for the reporting framework that selects items by workflow state. The "state"
 * parameter is split into trimmed names: one name yields a single-state criterion, and any other
 * count yields a multiple-states criterion.
 */
package com.brineren.confluence.ipc;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.ipc.filters.AbstractStateCriterion;
import com.brineren.confluence.ipc.filters.MultipleStatesCriterion;
import com.brineren.confluence.ipc.filters.SingleStateCriterion;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;

import net.customware.confluence.reporting.ReportException;
import net.customware.confluence.reporting.macro.AbstractFilterMacro;

import org.apache.log4j.Logger;
import org.randombits.confluence.filtering.criteria.Criterion;
import org.randombits.confluence.support.MacroInfo;

public class WorkflowFilterMacro extends AbstractFilterMacro {

	private static final Logger log = Logger.getLogger(WorkflowFilterMacro.class);

	@Override
	protected Criterion createCriterion(MacroInfo macroInfo) throws MacroException, ReportException {
		String statesNames = macroInfo.getMacroParams().getString("state", null);
		String[] states = MiscUtils.splitAndTrim(statesNames);
		// Zero names, as from an empty parameter, also take the multiple-states branch.
		if (states.length == 1)
			return new SingleStateCriterion(states[0]);
		else
			return new MultipleStatesCriterion(states);
	}

	/**
	 * Injected collaborators go to static setters on AbstractStateCriterion rather than to the
	 * constructors of the criteria built in createCriterion.
	 */
	public void setStateAccessor(StateAccessor stateAccessor) {
		AbstractStateCriterion.setStateAccessor(stateAccessor);
	}

	public void setWorkflowParameterManager(InternalWorkflowParameterManager workflowParameterManager) {
		AbstractStateCriterion.setWorkflowParameterManager(workflowParameterManager);
	}

}
