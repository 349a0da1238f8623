/*
 * A workflow condition that holds when the current user is one of the listed users or belongs to
 * one of the listed groups, with the inherited not flag kept alongside. On each evaluation the
 * stored names are joined and resolved through the users-list resolver against the value store's
 * page. The resolved users are checked first, then group membership. The same names are written
 * back as the macro's "user" parameter and shown as readable text by toString.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import java.util.Arrays;

/**
 * Represents a workflow condition on a user.
 */
public class UserCondition
		extends AbstractUserCondition
{
	public UserCondition(final boolean not, final String userList)
	{
		super(not, userList);
	}

	@Override
	public void addMacroParameters(final SerializableMacro macro)
	{
		// Null names stand for the anonymous user and are written as ANONYMOUS_USER, and negation
		// becomes a leading "!"; for example, a negated condition on a and b gives "!a,b".
		macro.addParameter("user", (not ? "!" : "") + MiscUtils.stringListToCommaSeparatedList(Arrays.stream(getUserNames()).map(n -> n == null ? ANONYMOUS_USER : n).toArray(String[]::new), ","));
	}

	@Override
	protected boolean evaluateBinary(final ValueStore valueStore) throws WorkflowException
	{
		final UsersListResolver.UserGroupResolved usersGroupsResolved = getUsersListResolver().getUsersGroupsResolved(valueStore, valueStore.getPage(), joinUserNames(userNames), true);

		final ConfluenceUser authUser = getUser();
		// An anonymous (null) entry matches when there is no authenticated user.
		if (authUser == null && Arrays.asList(userNames).contains(null)) return true;
		// A null entry in the resolved users also stands for anonymous and matches only when
		// nobody is signed in; other entries match on an exact, case-sensitive name comparison.
		for (final ConfluenceUser userToCheck : usersGroupsResolved.getUsersOnly())
		{
			if (userToCheck == null)
			{
				if (authUser == null) return true;
				continue;
			}
			if (authUser != null && authUser.getName().equals(userToCheck.getName())) return true;

		}

		if (usersGroupsResolved.getGroupsOnly().size() > 0)
		{
			// Groups are checked only after no listed user matched, and the first group the user
			// belongs to ends the search.
			for (final Group group : usersGroupsResolved.getGroupsOnly())
			{
				try
				{
					if (getGroupManager().hasMembership(group, authUser)) return true;
				}
				catch (final EntityException e)
				{
					// the user is then treated as not being a member of this group
					e.printStackTrace();
				}
			}
		}

		// Neither a listed user nor a listed group matched.
		return false;
	}

	@Override
	public String toString(final ValueStore valueStore)
	{
		final StringBuffer sb = new StringBuffer("user is ");
		if (not)
		{
			sb.append("not ");
		}
		sb.append(makeNiceUsersList(valueStore));

		return sb.toString();
	}

	@Override
	public boolean equals(final Object o)
	{
		if ((o == null) || !(o instanceof UserCondition))
		{
			return false;
		}
		final UserCondition c = (UserCondition) o;
		// Names are compared in order, so the same users listed in a different order are not
		// equal.
		return (not == c.not) && Arrays.equals(getUserNames(), c.getUserNames());
	}
}
