package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.io.Serializable;

/**
 * Base class for all conditions in a workflow
 * <p/>
 * Conditions always have a value of either true or false.
 * If the "not" flag is set, the final value
 * will be reversed (i.e. true -> false, and false -> true).
 */
public abstract class Condition implements Serializable {
    /**
     * When true, evaluate() inverts the result of evaluateBinary().
     */
    protected boolean not;
    protected boolean allowInApprovalsOrLite;

    public Condition(boolean not) {
        this.not = not;
        // Allowed in every product by default. Subclasses narrow this by overriding
        // isApplicableToProduct().
        this.allowInApprovalsOrLite=true;
    }

    /**
     * This is used to recreate the original wiki format for the Workflow
     * so that is can be as close to the original as possible.
     * The main thing is to preseve special characters
     *
     * @param macro the macro receiving the parameters
     */
    public abstract void addMacroParameters(SerializableMacro macro);

    /**
     * Evaluates and returns the state of the condition
     *
     * @param valueStore variables which my be used to evaluate the condition are contained the value store
     * @return the boolean value of the condition
     */
    protected abstract boolean evaluateBinary(ValueStore valueStore) throws WorkflowException;

    /**
     * Evaluates (based on evaluateBinary()) and toggles the result value if not flag is set
     *
     * @param valueStore variables used to evaluate the condition
     * @return the value of the condition, reversed if the not flag is set
     * @throws WorkflowException if the evaluation fails
     */
    public boolean evaluate(ValueStore valueStore) throws WorkflowException {

        // Subclasses put their logic in evaluateBinary(). Callers use this method so the not flag
        // is applied.
        boolean retvol = evaluateBinary(valueStore);

        if (this.not == true)
            // flip from false to true or true to false
            return !(retvol);
        else
            return retvol;
    }


    /**
     * Parses the usersList and creates an array of all the names (String) split by comma.
     *
     * @param valueList comma separated values
     * @return the trimmed values
     */
    public static String[] makeValues(String valueList) {
        // For example, "a, b ,,c" gives ["a","b","","c"]. Empty entries in the middle are kept,
        // while String.split drops trailing ones, so "a,b," gives ["a","b"].
        String[] values = valueList.split(",");
        int j = 0;

        while (j < values.length) {
            values[j] = values[j].trim();
            j++;
        }
        return values;
    }


    /**
     * returns the string equivalent of this condition, if the condition would
     * be included in a workflow syntax.
     *
     * @param valueStore variables used to render the condition
     * @return the string equivalent of this condition
     */
    public abstract String toString(ValueStore valueStore);

    /**
     * Components are looked up on each call rather than held in fields, so this Serializable class
     * stores no managers.
     */
    protected GroupManager getGroupManager(){
        return PluginContainerManager.getComponent(GroupManager.class);
    }

    protected UsersListResolver getUsersListResolver() {
        return PluginContainerManager.getComponent(UsersListResolver.class);
    }

    protected ApprovalManager getApprovalManager(){
        return PluginContainerManager.getComponent(ApprovalManager.class);
    }

    protected DocumentActivityUpgradeService getDocumentActivityUpgradeService(){
        return PluginContainerManager.getComponent(DocumentActivityUpgradeService.class);
    }

    protected static InternalWorkflowParameterManager getWorkflowParameterManager(){
        return PluginContainerManager.getComponent(InternalWorkflowParameterManager.class);
    }

    protected static WorkflowsFeatureManager getWorkflowsFeatureManager(){
        return PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
    }

    /**
     * @return the user who is logged in, or null if there is none
     */
    protected ConfluenceUser getUser() {
        // The user is bound to the current thread, so evaluation must run on the request thread.
        return AuthenticatedUserThreadLocal.get();
    }

    public boolean isNot() {
        return not;
    }

    /**
     * Whether this type of condition is allowed to apply to the given {@link com.brineren.confluence.license.WorkflowsFeatureManager} subtype, e.g. Approvals Lite, Approvals/Workflows.
     * @return true if the product is correct; false otherwise.
     */
    public boolean isApplicableToProduct()
    {
        // Conditions that are not allowed in approvals or lite apply only in the full workflows
        // app.
        return allowInApprovalsOrLite || getWorkflowsFeatureManager().isWorkflowsApp();
    }
}
