/*
 * Tests whether the current user belongs to any of a configured list of groups, optionally negated
 * through the inherited not flag. The users list resolver turns each configured entry into groups,
 * and the group manager checks membership. The same names are also resolved into selectable users
 * or groups for approver selection, while no required approvers are reported. The names are also
 * written back as a "group" macro parameter and shown as readable text.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class GroupCondition extends AbstractUserGroupApproverCondition {
	private static final Logger log = LoggerFactory.getLogger(GroupCondition.class);
    /**
     * Group names as split from the constructor's list by makeValues; evaluation, selection,
     * serialization and equality all use them.
     */
    private String[] groupNames;
	
	public GroupCondition(boolean not, String groupsList)
	{
		super(not);
		this.groupNames = makeValues(groupsList);
	}

	@Override
	protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException {
		ConfluenceUser user = this.getUser();
		// An anonymous user is never counted as a member.
		if (user == null) return false;
		
		for (String group : this.groupNames) {
			// Each entry is resolved on its own and may yield several groups; the first group the
			// user belongs to ends the search with true.
			List<Group> referredGroups = this.getUsersListResolver().getValueAsGroups(valueStore, group);
			for (Group referredGroup : referredGroups) {
				try {
					if (!this.getGroupManager().hasMembership(referredGroup, user)) continue;
				} catch (Exception e) {
					log.error("There has been an error checking the membership for user {}: {}", user, e.getMessage());
					continue;
				}				
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void addMacroParameters(SerializableMacro macro) {
		// A leading "!" encodes the negation in front of the joined group names.
		macro.addParameter("group", (not ? "!" : "") + MiscUtils.stringListToCommaSeparatedList(this.groupNames, ","));
	}
	
	@Override
	public String toString(ValueStore valueStore) {
		StringBuffer sb = new StringBuffer("user is ");
		if (not) sb.append("not ");
		sb.append("in group ").append(ValueReference.referenceToString(StringUtils.arrayToCommaDelimitedString(this.groupNames), valueStore));		
		return sb.toString();
	}
	
	public String[] getGroupNames() {
		return groupNames;
	}
	
	public String toString() {
		return toString(null);
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof GroupCondition)) return false;
		GroupCondition g = (GroupCondition) o;
		// Two conditions are equal when their negation and their group name arrays both match.
		return not == g.not && Arrays.equals(this.groupNames, g.groupNames);
	}
	@Override
	public Collection<Entity> getSelectableUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException
	{
		// All group names are joined into one comma-separated string and resolved in a single
		// call.
		return this.getUsersListResolver().getValueAsUsersOrGroups(valueStore, String.join(",", this.groupNames));
	}

	@Override
	public ConfluenceUser[] getSelectableUsers(ValueStore valueStore, Selector selector, boolean ignoreExceptions) throws WorkflowException
	{
		return this.getUsersListResolver().getValueAsUsers(valueStore, valueStore.getPage(), String.join(",", this.groupNames), ignoreExceptions);
	}

	@Override
	public String[] getRequiredUsersOrGroups(ValueStore valueStore, Selector selector) throws WorkflowException
	{
		// Groups name no required approvers.
		return new String[0];
	}

}
