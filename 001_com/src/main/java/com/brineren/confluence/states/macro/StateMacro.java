/*
 * Turns a state macro and its unrendered body into a State definition and adds it to the workflow
 * element list of the page being rendered. execute reads parameters through the inner Parameters
 * class, then renders the body against a cloned page's context and reads the elements collected
 * there. It sorts those elements into approvals, transitions, timers, tasks and a read
 * acknowledgment, then appends any transition named in parameters. The macro itself renders as an
 * empty string.
 */
package com.brineren.confluence.states.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StateSubmission;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateMacro extends AbstractWorkflowElementMacro {
	private static final Logger log = LoggerFactory.getLogger(StateMacro.class);
	public static final String PARAM_CHANGE_DUE_DATE = "changeduedate";

	@Override
	public boolean hasBody() {
		return true;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER; // we have to process the body ourselves
	}

	/**
	 * The order matters: the State is built from parameters first, and body elements are attached
	 * next. The state is added to the page's list before requiredParams is set, and that later
	 * value still reaches the listed state because the list holds the same object.
	 */
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		Parameters params = new Parameters(parameters, renderContext);
		State state = new State(params.name, params.finalState, params.approvedState, params.rejectedState, params.updatedState, params.expiredState, params.completedState);
		state.setVersionsCompleted(params.versionsCompleted);
		state.setEndState(params.endState);
		state.setDescription(params.description);
		state.setAssignable(params.assignable);
		state.setHideSelection(params.hideSelection);
		state.setHideFromPath(params.hideFromPath);
		state.setColour(params.colour);
		state.setDueDate(params.dueDate);

		// The body renders against a clone of the current page, so nested macros gather their
		// elements in a separate context instead of in the page's own list.
		RenderContext dummyContext = createDummyRenderContext(getAbstractPage(renderContext));
		String output = render(body, dummyContext, RenderMode.ALL); // first render the body without output
		// Nested macros are expected to produce no visible text. Any non-blank output means the
		// body holds something unexpected, so the whole state is rejected.
		if (output.trim().length() > 0) {
			log.error("error in state " + state.getName());
			throw new MacroException("error in state " + state.getName());
		}
		List<WorkflowElement> stateElements = getElementsList(dummyContext);
		List<Approval> approvals = new ArrayList<>();
		List<StateSelection> transitions = new ArrayList<>();
		// Each collected element is routed by type. Timers and tasks go straight onto the state's
		// own lists, while approvals and transitions are gathered and set in one step after the
		// loop.
		for (WorkflowElement stateElement : stateElements) {
			if (stateElement instanceof Approval) {
				approvals.add((Approval) stateElement);
			} else if (stateElement instanceof StateSelection) {
				transitions.add((StateSelection) stateElement);
			} else if (stateElement instanceof Timer) {
				state.getTimers().add((Timer) stateElement);
			} else if (stateElement instanceof Task) {
				state.getTasks().add((Task) stateElement);
			} else if (stateElement instanceof ReadAck) {
				// A read acknowledgment is accepted only when the final flag is set, and a second
				// one in the same state replaces the first. Any element of another type aborts the
				// macro.
				if (state.isFinalState())
					state.setReadAck((ReadAck) stateElement);
				else
					throw new MacroException("A Read Acknowledgment can only be set in a final state");
			} else
				throw new MacroException("only approvals or transitions can be defined within a state");
		}
		state.setApprovals(approvals);
		// Transitions from parameters are appended after those from the body, so they come last in
		// the state's selection list.
		addStateDefinedTransitions(transitions, params); // add transitions defined via macro parameters
		state.setStateSelections(transitions);
		state.setTaskable(params.taskable);
		state.setChangeDueDate(params.changeDueDate);
		// This list comes from the real render context, so the finished state is visible to
		// whatever later reads the page's workflow elements.
		List elements = getElementsList(renderContext);
		elements.add(state);
		// Spaces around commas are stripped, so "a , b,c" is stored as "a,b,c". A blank or missing
		// value is stored as null.
		state.setRequiredParams(StringUtils.isNotBlank(params.requiredParams) ? params.requiredParams.replaceAll("\\s*,\\s*", ",") : null);
		return "";
	}

	/**
	 * At most one parameter-defined transition is added. A non-blank submit state wins and the
	 * selectable states are then ignored; otherwise the selectable states are split and trimmed
	 * into one StateSelection with a null first argument.
	 */
	private void addStateDefinedTransitions(List<StateSelection> transitions, Parameters parameters) { // processes state selections defined as parameters.
		if (StringUtils.isNotBlank(parameters.submitState)) {
			transitions.add(new StateSubmission(parameters.submitState));
		} else if (StringUtils.isNotBlank(parameters.selectableStates)) {
			transitions.add(new StateSelection(null, MiscUtils.splitAndTrim(parameters.selectableStates)));
		}
	}

	/**
	 * Reads each macro parameter under several accepted aliases. The name can also come from the
	 * first unnamed parameter "0".
	 */
	private class Parameters extends MacroParameters {
		/**
		 * This initializer runs after the MacroParameters constructor returns and before the
		 * constructor body, so name is already set when it is validated below.
		 */
		String name = get(new String[]{"name", "0"});
		String approvedState;
		String rejectedState;
		String updatedState;
		String expiredState;
		String completedState;
		boolean finalState;
		boolean endState;
		String description;
		String style;
		String className;
		String selectableStates;
		String submitState;
		boolean hideSelection;
		String dueDate;
		boolean assignable;
		boolean taskable;
		boolean hideFromPath;
		boolean changeDueDate;
		boolean versionsCompleted;
		String colour;
		String requiredParams;

		private Parameters(Map parameters, RenderContext renderContext) throws MacroException {
			super(parameters, renderContext);
			if (!State.isValidStateName(name))
			    throw new MacroException("Invalid characters in state name " + name);
			// Flags read with getFlagWithDefault fall back to false when absent.
			endState = getFlagWithDefault(new String[]{"end", "terminal", "close"}, false);
			approvedState = get(new String[]{"approved"});
			rejectedState = get(new String[]{"rejected"});
			updatedState = get(new String[]{"updated"});
			expiredState = get(new String[]{"expired"});
			completedState = get(new String[]{"completed"});
			selectableStates = get(new String[]{"select", "states"});
			hideSelection = getFlag(new String[]{"hideselection", "selection"});
			submitState = get(new String[]{"submit", "submitted", "submitstate"});
			description = get(new String[]{"description", "caption"});
			style = get(new String[]{"style", "cssstyle"});
			className = get(new String[]{"class", "classname", "cssclass"});
			finalState = getFlagWithDefault("final", false);
			versionsCompleted = getFlagWithDefault("versionscompleted", false);
			// Final states get the aprv-final CSS class unless a class was given.
			if (finalState && className == null)
				className = "aprv-final";
			dueDate = get(new String[]{"duedate", "dueDate"});
			changeDueDate = getFlagWithDefault(PARAM_CHANGE_DUE_DATE, false);
			assignable = getFlagWithDefault(new String[]{"assignable", "assign"}, false);
			taskable = getFlagWithDefault(new String[]{"taskable", "tasks"}, false);
			hideFromPath = getFlagWithDefault("hidefrompath", false);
			colour = get(new String[]{"colour", "color"});
			requiredParams = get(new String[]{"requiredparams"});
		}
	}

	/**
	 * Cloning keeps the real page's context untouched. Any failure in clone is reported as a
	 * MacroException that does not keep the original cause.
	 */
	private RenderContext createDummyRenderContext(AbstractPage page) throws MacroException {
		AbstractPage dummy;
		try {
			dummy = (AbstractPage) page.clone();
		} catch (Exception e) {
			throw new MacroException("Error cloning page");
		}
		return dummy.toPageContext();
	}

	@Override
	public boolean allowsAnonymousUser() {
		return false;
	}
}
