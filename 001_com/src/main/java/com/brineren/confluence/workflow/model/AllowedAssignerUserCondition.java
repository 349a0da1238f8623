/*
 * User condition for allowed assigners that clears the inherited allowInApprovalsOrLite flag. It
 * serializes its user names into the allowedassignusers macro parameter, with "!" prefixed when
 * negated.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.user.Entity;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Collection;

public class AllowedAssignerUserCondition extends UserCondition {

    public AllowedAssignerUserCondition(boolean not, String userList) {
        super(not, userList);
        this.allowInApprovalsOrLite = false;
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        macro.addParameter("allowedassignusers", (not ? "!" : "") + MiscUtils.stringListToCommaSeparatedList(getUserNames(), ","));
    }

    @Override
    public String toString(ValueStore valueStore) {
        StringBuffer sb = new StringBuffer();
        sb.append("allowed assigner user is ");
        if (not)
            sb.append("not ");
        // A negated condition on users a, anonymous and b reads "allowed assigner user is not "
        // followed by a, anonymous and b joined as "x, y or z".
        sb.append(makeNiceUsersList(valueStore));
        return sb.toString();
    }

    @Override
    public Collection<Entity> getSelectableUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException {
        // Returns null rather than a collection, so no selectable users or groups come from this
        // condition.
        return null;
    }
}
