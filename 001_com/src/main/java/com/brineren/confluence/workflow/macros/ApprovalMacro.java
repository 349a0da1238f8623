/*
 * Turns an approval macro placed on a page or blog into an Approval workflow element and renders
 * nothing in its place. The defaults built by makeMacroParams are handed to parseParameters
 * together with the raw macro parameters, a list for conditions and a list for positional flags.
 * The first flag becomes the approval name. The remaining string settings are then converted to
 * typed values and applied to a new Approval. That Approval is appended to the element list
 * obtained from the render context through getElementsList.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.HasViewWorkflowPermission;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ApprovalMacro extends AbstractWorkflowElementMacro {
    public static final String PARAM_WEIGHT = "weight";
    public static final String PARAM_FINAL = "final";
    public static final String PARAM_SHOWINPAGES = "showinpages";
    /**
     * The blog visibility flag is read under the key showinnews, not under a key containing the
     * word blogs.
     */
    public static final String PARAM_SHOWINBLOGS = "showinnews";

    public static final String PARAM_LABEL = "label";

    public static final String PARAM_CREDENTIALS = "credentials";
    public static final String PARAM_ASSIGNABLE = "assignable";
    public static final String PARAM_REMEMBERASSIGNEES = "rememberassignees";
    public static final String PARAM_APPROVELABEL = "approvelabel";
    public static final String PARAM_REJECTLABEL = "rejectlabel";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_ROLES = "roles";


    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public boolean allowsAnonymousUser() {
        return false;
    }

    /**
     * Builds a fresh map of defaults on every call, so no state is shared between macro
     * executions. A key mapped to null is an option with no default. The keys minimum, caption and
     * hint have no constants. The caption and hint texts are looked up through comalaI18nBean each
     * time this method runs.
     */
    private Map makeMacroParams() {
        Map<String, String> macroParams = new HashMap<String, String>();
        macroParams.put(PARAM_WEIGHT, Integer.toString(Approval.DEFAULT_WEIGHT));
        macroParams.put(PARAM_FINAL, "false");
        macroParams.put(PARAM_SHOWINPAGES, "true");
        macroParams.put(PARAM_SHOWINBLOGS, "true");
        macroParams.put(PARAM_CREDENTIALS, "0");
        macroParams.put("minimum", "1");
        macroParams.put("caption", comalaI18nBean.getText("approvalsworkflow.approvals.next-approver"));
        macroParams.put("hint", comalaI18nBean.getText("approvalsworkflow.approvals.next-approver.hint"));
        macroParams.put(PARAM_LABEL, null);
        macroParams.put(PARAM_ASSIGNABLE, "false");
        macroParams.put(PARAM_REMEMBERASSIGNEES, "false");
        macroParams.put(PARAM_APPROVELABEL, null);
        macroParams.put(PARAM_REJECTLABEL, null);
        macroParams.put(PARAM_DESCRIPTION, null);
        macroParams.put(PARAM_ROLES, "false");
        return macroParams;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Only a PageContext carries the page entity that the cast below needs. Any other context
        // fails here with a MacroException.
        if (!(renderContext instanceof PageContext)) {
            throw new MacroException("approvals can only be defined in Pages and Blogs");
        }
        AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
        List<Condition> conditions = new ArrayList<Condition>();
        List flags = new ArrayList();
        Map macroParams = makeMacroParams();
        parseParameters(parameters, conditions, flags, macroParams, page);
        // The approval name is the first positional flag. An empty flag list gives null, so a
        // missing name and a blank name both fail with the same MacroException.
        String approvalName = flags.size() > 0 ? (String) flags.get(0) : null;
        if (!(StringUtils.isNotBlank(approvalName))) {
            throw new MacroException("must define an approval name");
        }


        // Any WorkflowException raised while the approval is built is rethrown as a MacroException
        // whose message names the approval.
        try {
            // add a "with page view" workflow permission automatically
            Condition viewWorkflowCondition = new HasViewWorkflowPermission(false, Boolean.TRUE.toString());
            conditions.add(viewWorkflowCondition);

            // validate the approval name
            if (!Approval.isValidName(approvalName)) {
                throw new WorkflowUserException("approvalsworkflow.approvals.invalid-name", approvalName, Approval.getInvalidCharactersAsString());
            }

            String strWeight = (String) macroParams.get(PARAM_WEIGHT);
            int weight;
            try {
                // The weight is DEFAULT_WEIGHT unless it is overridden. A non-numeric value such
                // as "high" is reported together with the raw string.
                weight = Integer.parseInt(strWeight);
            } catch (NumberFormatException e) {
                throw new MacroException("invalid weight value " + strWeight);
            }

            // These flags compare ignoring case, so "TRUE" counts as true while any other text,
            // such as "yes", counts as false.
            boolean finalApproval = ((String) macroParams.get(PARAM_FINAL)).equalsIgnoreCase("true");
            boolean showInPages = ((String) macroParams.get(PARAM_SHOWINPAGES)).equalsIgnoreCase("true");
            boolean showInBlogs = ((String) macroParams.get(PARAM_SHOWINBLOGS)).equalsIgnoreCase("true");
            String minRequiredApprovers;
            boolean assignable;

            // If any parsed condition is an ApproverCondition, the assignable and minimum
            // parameters are ignored. The approval is forced to be not assignable and to require
            // "0" approvers.
            if (conditionsContainsApproverCondition(conditions)) {
                assignable = false;
                minRequiredApprovers = "0";
            } else {
                // MapUtils turns a string value into a Boolean with Boolean.valueOf, so only
                // "true" in any case gives true.
                assignable = MapUtils.getBooleanValue(macroParams, PARAM_ASSIGNABLE, false);
                // The minimum is read from the parsed parameters and is "1" when absent.
                minRequiredApprovers = MapUtils.getString(macroParams, "minimum", "1");
            }

            // The description stays null when absent. In that case setDescription below is
            // skipped, and the Approval keeps whatever description it has by default.
            String description = ((macroParams.get(PARAM_DESCRIPTION) != null) ? macroParams.get(PARAM_DESCRIPTION).toString() : null);
            boolean rememberAssignees = MapUtils.getBooleanValue(macroParams, PARAM_REMEMBERASSIGNEES, false);
            boolean roles = MapUtils.getBooleanValue(macroParams, PARAM_ROLES, false);

            int credentials = SignatureType.NONE.getId();

            try {
                credentials = Integer.parseInt((String) macroParams.get(PARAM_CREDENTIALS));
            } catch (NumberFormatException ex) {
                // keep the default signature type
            }

            // Credential ids above USERID_AND_PASSWORD are clamped down to it. For example, "9"
            // becomes the USERID_AND_PASSWORD id.
            if (credentials > SignatureType.USERID_AND_PASSWORD.getId())
                credentials = SignatureType.USERID_AND_PASSWORD.getId();

            String approveLabel = MapUtils.getString(macroParams, PARAM_APPROVELABEL);
            String rejectLabel = MapUtils.getString(macroParams, PARAM_REJECTLABEL);

            // The conditions passed here already include the view-permission condition appended
            // above.
            Approval approval = new Approval(approvalName, weight, conditions, finalApproval, showInPages, showInBlogs, credentials);
            approval.setAssignable(assignable);
            approval.setRememberAssignees(rememberAssignees);
            approval.setRoles(roles);
            approval.setMinRequiredApprovers(minRequiredApprovers);
            approval.setApproveLabel(approveLabel);
            approval.setRejectLabel(rejectLabel);
            approval.setBody(body);

            if (description != null) {
                approval.setDescription(description);
            }

            // The label is taken from the raw parameters rather than from macroParams. A blank
            // value leaves the approval without a label.
            setLabel(approval, (String) parameters.get(PARAM_LABEL));

            List<WorkflowElement> elements = getElementsList(renderContext);
            elements.add(approval);

            return "";
        } catch (WorkflowException e) {
            throw new MacroException("Error in approval " + approvalName + ": " + e.getMessage());
        }
    }

    /**
     * Scans the list in order and stops at the first ApproverCondition it finds. An empty list
     * gives false.
     */
    private boolean conditionsContainsApproverCondition(List<Condition> conditions) {
        for (Condition condition : conditions) {
            if (condition instanceof ApproverCondition)
                return true;
        }
        return false;
    }

    /**
     * Null, empty or whitespace-only names return without touching the approval. Otherwise
     * parseLabel converts the name, and any MacroException it throws propagates to execute.
     */
    private void setLabel(Approval approval, String labelName) throws MacroException {
        if (!(StringUtils.isNotBlank(labelName))) {
            return;
        }
        approval.setLabel(parseLabel(labelName));
    }
}
