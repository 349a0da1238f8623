/*
 * Workflow element with a due date and a list of conditions that renders itself as a "read-ack"
 * macro. toMacro first gathers parameters from each applicable condition, then adds the due date
 * and the two option flags. toString reuses that output, so both views stay in step.
 */
package com.brineren.confluence.readack.model;

import com.brineren.confluence.states.model.DueDateWorkflowElement;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.List;

public class ReadAck extends DueDateWorkflowElement implements Macroable {
    private boolean changeDueDate;
    private boolean approverRequestOption;
    public static final String CHANGE_DUE_DATE = "changeduedate";
    public static final String APPROVER_REQUEST_OPTION = "approverRequestOption";

    public ReadAck(final List<Condition> conditions) {
        super(conditions);
    }

    @Override
    public SerializableMacro toMacro() {
        final SerializableMacro macro = new SerializableMacro("read-ack");
        // conditions comes from the superclass. Only conditions whose isApplicableToProduct
        // returns true add parameters, and they add them in list order.
        for (Condition condition : conditions) {
            if (condition.isApplicableToProduct()) {
                condition.addMacroParameters(macro);
            }
        }
        String dueDate = getDueDate();
        // A null due date leaves the duedate parameter out entirely.
        if (dueDate != null) {
            macro.addParameter("duedate", dueDate);
        }
        // Each flag is written only when it is false. For example, approverRequestOption true with
        // changeDueDate false adds just changeduedate=false after the condition and due-date
        // parameters.
        if (!approverRequestOption) {
            macro.addParameter(APPROVER_REQUEST_OPTION, false);
        }
        if (!changeDueDate) {
            macro.addParameter(CHANGE_DUE_DATE, false);
        }
        return macro;
    }

    @Override
    public String toString() {
        return toMacro().toString().trim();
    }

    public boolean getApproverRequestOption() {
        return approverRequestOption;
    }

    public void setApproverRequestOption(boolean approverRequestOption) {
        this.approverRequestOption = approverRequestOption;
    }

    public boolean isChangeDueDate() {
        return changeDueDate;
    }

    public void setChangeDueDate(boolean changeDueDate) {
        this.changeDueDate = changeDueDate;
    }
}
