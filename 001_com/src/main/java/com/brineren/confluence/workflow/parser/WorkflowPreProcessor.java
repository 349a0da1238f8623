/*
 * Links and checks a parsed workflow. A Processor walks a list of approvals, wiring each one to
 * the approvals named in its has-approval conditions and folding repeated approver conditions into
 * one selector. doProcess first runs that over the given approvals. When a workflow is given and
 * has states, it then initialises the states, links each state's approvals with preceding states
 * as a fallback lookup, and assigns or validates each state's colour. Last, it checks that each
 * state's required parameters are page-editable workflow parameters, and any violation throws
 * WorkflowException.
 */
package com.brineren.confluence.workflow.parser;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateColour;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.ConditionHandler;
import com.brineren.confluence.workflow.model.HasApprovalCondition;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WorkflowPreProcessor {

    private final ComalaI18nBean comalaI18nBean;

    public WorkflowPreProcessor(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }

    public void process(Workflow workflow) throws WorkflowException {
        doProcess(workflow, workflow.getApprovals());
    }

    /**
     * The workflow may be null here, in which case only the given approvals are linked.
     */
    public void process(Workflow workflow, List approvals) throws WorkflowException {
        doProcess(workflow, approvals);
    }

    private void doProcess(Workflow workflow, List approvals) throws WorkflowException {
        Processor processor = new Processor(approvals);
        // Workflow-level approvals are linked before any state is processed.
        processor.process();
        if (workflow != null) {
            initStates(workflow);
            checkRequiredParams(workflow);
        }
    }

    private void initStates(Workflow workflow) throws WorkflowException {
        StatesContainer statesContainer = workflow.getStatesContainer();
        if (statesContainer == null) return;

        // Runs before the loop below, which reads each state's succeeding and preceding states.
        statesContainer.initialize(workflow.isAdhoc());
        workflow.registerStateTransitions();

        // Sets the default colour scheme: with a final approval, final states are green and the
        // rest yellow; without one, every uncoloured state is blue.
        boolean workflowHasFinalState = workflow.getStatesContainer().isRequiresFinalApproval();
        for (State state : workflow.getStatesContainer().getStates()) {

            // A state with succeeding states but no approvals of its own takes the workflow-level
            // approvals, which doProcess has already linked. Any other state links its own
            // approvals and also looks up names in its preceding states.
            if (state.getSucceedingStates().size() > 0 && state.getApprovals().size() == 0) // dont process empty states with further states.
                state.setApprovals(workflow.getApprovals());
            else {
                Processor processor = new Processor(state.getApprovals(), state.getPreceedingStates());
                processor.process();
            }

            if (state.getColour() == null) {
                // use default colour scheme.
                state.setColour(workflowHasFinalState ? (state.isFinalState() ? StateColour.GREEN.getValue() : StateColour.YELLOW.getValue()) : StateColour.BLUE.getValue());
            } else {
                // The colour must fully match one of four forms: a word of 1 to 30 letters; "#"
                // with 3 or 6 digits or letters; rgba or hsla with three numbers and an alpha; or
                // rgb or hsl with three numbers. For example, "rgb(255, 0, 0)" matches the last
                // form, while "rgb(255,0)" matches none.
                String reservedWordsColoursRegex = "[A-Za-z]{1,30}";
                String hexadecimalColoursRegex = "#([\\d[A-Za-z]]{3}){1,2}";
                String rgbaHslaColoursRegex = "(rgb|hsl)a\\((\\d{1,3}%?,\\s?){3}(1|0?\\.\\d+)\\)";
                String rgbHslColoursRegex = "(rgb|hsl)\\(\\d{1,3}%?(,\\s?\\d{1,3}%?){2}\\)";
                String combinedRegex = reservedWordsColoursRegex + "|" + hexadecimalColoursRegex + "|" + rgbaHslaColoursRegex + "|" + rgbHslColoursRegex;

                Pattern pattern = Pattern.compile(combinedRegex);
                Matcher matcher = pattern.matcher(state.getColour());

                boolean matches = matcher.matches();
                if (!matches) {
                    // The rejected colour text is passed into the localised error message.
                    throw new WorkflowException(comalaI18nBean.getText("brineren.awp.parameters.parameters.error.colour", new Object[]{state.getColour()}));
                }
            }
        }
    }

    /**
     * requiredParams is a comma-separated list. A null list counts as empty, blank entries are
     * skipped and the rest are trimmed, so "a, ,b" checks "a" and "b".
     */
    private void checkRequiredParams(Workflow workflow) throws WorkflowException {
        StatesContainer statesContainer = workflow.getStatesContainer();
        if (statesContainer == null) return;

        // Only page-editable parameters count, and names are compared exactly, including case.
        List<String> editableWorkflowParameterNames = workflow.getWorkflowParameters().stream().filter(WorkflowParameter::isPageEditable).map(WorkflowParameter::getName).collect(Collectors.toList());

        for (State state : workflow.getStatesContainer().getStates()) {
            for(String requiredParam : StringUtils.defaultString(state.getRequiredParams()).split(",")) {
                if(StringUtils.isNotBlank(requiredParam) && !editableWorkflowParameterNames.contains(requiredParam.trim()))
                    throw new WorkflowException(String.format("The required parameter %s at the state %s MUST be declared as an editable {workflow-parameter}", requiredParam.trim(), state.getName()));
            }
        }

    }

    /**
     * Links approvals with the approvals they depend on and merges the selectors
     * of approvals that declare more than one approver condition.
     */
    public class Processor implements ConditionHandler {
        private List approvals;
        /**
         * States searched for names not found in this list. It is null for workflow-level
         * processing, which turns that lookup off.
         */
        private List precedingStates;
        /**
         * Maps approval name to approval for this list; a later approval with the same name
         * replaces an earlier one.
         */
        private HashMap approvalsMap;
        /**
         * The approval being processed. process sets it before handle and updateApproval read it.
         */
        private Approval approval;

        public Processor(List approvals) {
            approvalsMap = new HashMap();
            this.approvals = approvals;
            Iterator iterator = approvals.iterator();
            while (iterator.hasNext()) {
                Approval approval = (Approval) iterator.next();
                approvalsMap.put(approval.getName(), approval);
            }
        }

        public Processor(List approvals, List precedingStates) {
            this(approvals);
            this.precedingStates = precedingStates;
        }

        public void process() throws WorkflowException {
            Iterator iterator = approvals.iterator();
            while (iterator.hasNext()) {
                // handleConditions calls back into handle for the conditions of the approval set
                // here.
                approval = (Approval) iterator.next();
                approval.handleConditions(this);
            }
        }

        public void handle(Condition condition) throws WorkflowException {
            if (condition instanceof HasApprovalCondition) {
                HasApprovalCondition hasApprovalCondition = (HasApprovalCondition) condition;
                String[] approvalNames = hasApprovalCondition.getApprovalNames();
                for (int i = 0; i < approvalNames.length; i++) {
                    String approvalName = approvalNames[i];
                    Approval preceedingApproval = getApproval(approvalName);
                    boolean preceedingState = false;
                    // A name is looked up first in this list, then in the preceding states if they
                    // were given. A name found in neither is ignored.
                    if (preceedingApproval == null && precedingStates != null) { // look up in preceding states
                        preceedingApproval = getApprovalFromPreceedingStates(approvalName);
                        preceedingState = true;
                    }

                    if (preceedingApproval != null) {
                        // The link is made in both directions: the earlier approval records the
                        // current one as depending on it, and the current one records its
                        // predecessor.
                        preceedingApproval.addDependingApproval(approval);
                        approval.addPreceedingApproval(preceedingApproval);
                        if (preceedingState) {
                            // A match found in a preceding state marks the condition as not
                            // current.
                            hasApprovalCondition.setCurrent(false);
                        }
                    }
                }
            } else if (condition instanceof ApproverCondition) {
                ApproverCondition approverCondition = (ApproverCondition) condition;
                Selector selector = approverCondition.getSelector();
                updateApproval(selector);
            }
        }

        /**
         * Tags the selector with the current approval's name. If the approval already has a
         * selector, the merge result is stored instead.
         */
        private void updateApproval(Selector selector) {
            selector.setApprovalName(approval.getName());
            if (approval.getSelector() != null) {
                // if selector is already defined for this approval,
                // we try to do a merge if their values allow us
                selector = mergeSelectors(approval.getSelector(), selector);
            }
            approval.setSelector(selector);
        }

        private Selector mergeSelectors(Selector currentSelector, Selector selector) {

            // Only two all-must-approve selectors merge. Any other pairing keeps the existing
            // selector and drops the new one.
            if (currentSelector.isAllMustApprove() && selector.isAllMustApprove()) {
                // since both are all-must-approve types, we can safely merge them into a union
                // so we concatenate the users string (e.g. currentSelector "user1,user2" + new selector "user3,user4" -- > union: "user1,user2,user3,user4" )
                String users = currentSelector.getUsers();
                // For example, "user1,user2" plus "user3" gives "user1,user2,user3". Duplicate
                // users are kept, and the minimum comes from the existing selector.
                String mergedUsers = users.concat("," + selector.getUsers());

                // new selector type will always be all-must-approve type since we have only allowed merge on these conditions
                return new Selector(mergedUsers, Selector.ALL_MUSTAPPROVE, currentSelector.getMinimum());
            }

            // if we haven't reached a decision to merge them in the previous step, just keep the current approved selector as is.
            return currentSelector;
        }

        /**
         * Returns null when no approval in this list has the name.
         */
        private Approval getApproval(String approvalName) {
            return (Approval) approvalsMap.get(approvalName);
        }

        /**
         * Searches the preceding states in list order and returns the first approval with the
         * name, or null.
         */
        private Approval getApprovalFromPreceedingStates(String approvalName) {
            for (Object precedingState : precedingStates) {
                State state = (State) precedingState;
                for (Approval stateApproval : state.getApprovals()) {
                    if (stateApproval.getName().equals(approvalName))
                        return stateApproval;
                }
            }
            return null;
        }
    }
}
