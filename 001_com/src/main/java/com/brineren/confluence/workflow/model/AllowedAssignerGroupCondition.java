/*
 * Group condition for allowed assigners that clears the inherited allowInApprovalsOrLite flag. It
 * serializes its group names into the allowedassigngroups macro parameter and describes itself in
 * words.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.user.Entity;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Collection;

import org.springframework.util.StringUtils;

public class AllowedAssignerGroupCondition extends GroupCondition {

    public AllowedAssignerGroupCondition(boolean not, String groupsList) {
        super(not, groupsList);
        this.allowInApprovalsOrLite = false;
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        // The "!" prefix records negation, the same flag toString renders as "not".
        macro.addParameter("allowedassigngroups", (not ? "!" : "") + MiscUtils.stringListToCommaSeparatedList(getGroupNames(), ","));
    }

    @Override
    public String toString(ValueStore valueStore) {
        StringBuffer sb = new StringBuffer("user is ");
        if (not)
            sb.append("not ");
        // All group names are joined with commas first and passed to ValueReference as one string,
        // not one name at a time.
        sb.append("in allowed assigner group ")
                .append(ValueReference.referenceToString(StringUtils.arrayToCommaDelimitedString(getGroupNames()), valueStore));
        return sb.toString();
    }


    @Override
    public Collection<Entity> getSelectableUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException {
        // Returns null rather than a collection, so this condition offers no selectable users or
        // groups.
        return null;
    }


}
