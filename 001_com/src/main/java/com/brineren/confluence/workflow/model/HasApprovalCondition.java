/*
 * Evaluates true when at least one of the named approvals has its latest record approved, as
 * reported by the approval manager for the value store. A flag chooses whether only current
 * approvals are looked up or dismissed ones count as well. The names are also serialized to a
 * "hasapproval" macro parameter and rendered as readable text.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

/**
 * Condition that evaluates if a page has any of the given approvals approved
 */
public class HasApprovalCondition extends Condition {

    private String[] approvalNames;
    private boolean current;

    public HasApprovalCondition(boolean not, String approvalNames, Boolean current) {
        super(not);
        this.approvalNames = MiscUtils.splitAndTrim(approvalNames);
		// A null flag defaults to true, so only current approvals are considered unless false is
		// passed explicitly.
		this.current = current != null ? current : true;
	}

    /**
     * Decides if only the current approvals are evaluated or the dismissed
     * approvals are also considered.
     */
    public boolean isCurrent() { return this.current; }

    public void setCurrent(boolean approvalsCurrentOnly) { this.current = approvalsCurrentOnly; }

    @Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException
    {
		for (String approvalName : approvalNames) {
		    // Only the most recent approval with this name is checked, so an earlier approved one
		    // does not count if a later one is not approved.
		    ApprovalCheck approvalCheck = this.getApprovalManager().getLastApprovalByName(valueStore, approvalName, this.current) ;
			if(approvalCheck != null && approvalCheck.isApproved()) {
                return true;
            }
		}

		return false;		
	}

	public String[] getApprovalNames() {
		return approvalNames;
	}

    private String getApprovalsNamesList()
    {
        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (int i = 0; i < this.approvalNames.length; i++) {
            String approvalName = this.approvalNames[i];
            sb.append(separator).append("_").append(approvalName).append("_");
            // The separator picked here goes before the next name: ", " between earlier names and
            // " or " before the last one. For example, a, b and c give "_a_, _b_ or _c_", and a
            // and b give "_a_ or _b_".
            if (i < this.approvalNames.length - 2) {
                separator = ", ";
            } else {
                separator = " or ";
            }
        }

        return sb.toString();
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        macro.addParameter("hasapproval", (not ? "!" : "") + MiscUtils.stringListToCommaSeparatedList(this.approvalNames, ","));
    }

    @Override
    public String toString(ValueStore v) {
        StringBuilder sb = new StringBuilder();
        if (not) {
            sb.append("does not have");
        } else {
            sb.append("has");
        }
        sb.append(" ").append(this.getApprovalsNamesList()).append(" approval");

        return sb.toString();
    }
}
