package com.brineren.confluence.states.model;

import com.brineren.workflow.model.Completion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The completion of a task by a performer on a date, with an optional outcome and, for tasks of an
 * approval, the id of the approval check it completed.
 */
public class TaskCompletion extends Activity implements Completion {
    private int approvalCheckId;
    private String outcome;

    public TaskCompletion(String user, Date date) {
        super(user, date);
    }

    public TaskCompletion(String user, Date date, String outcome, String comment) {
        super(user, date);
        this.outcome = outcome;
        setComment(comment);
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "completion";
    }

    /**
     * Written back as attributes of the completion element; an unset check id or outcome is left out.
     */
    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("approvalCheckId", approvalCheckId != 0 ? Integer.toString(approvalCheckId) : null);
        attributes.put("outcome", outcome);
        return attributes;
    }

    public int getApprovalCheckId() {
        return approvalCheckId;
    }

    public void setApprovalCheckId(int approvalCheckId) {
        this.approvalCheckId = approvalCheckId;
    }

    @Override
    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }
}
