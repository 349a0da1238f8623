/*
 * Base for workflow parts that carry a list of conditions and test them together in evaluate. A
 * null list becomes a new empty list. A list that is passed in is kept by reference, so
 * prependCondition also changes the caller's list.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Superclass for organisational elements in workflows, with list of conditions
 */
public abstract class WorkflowElement implements Serializable
{
	/** list of Condition objects */
	protected List<Condition> conditions;

	protected WorkflowElement(final List<Condition> conditions)
	{
		if (conditions == null)
		{
			this.conditions = new ArrayList<Condition>();
		}
		else
		{
			this.conditions = conditions;
		}
	}

	public boolean evaluate(final ValueStore valueStore) throws WorkflowException
	{
		boolean hasUserGroupConditionBeenMetYet = false;
		boolean hasAnyUserGroupConditions = false;

		for (final Condition condition : conditions)
		{
			// user and group conditions are combined with "or", all other conditions with "and"
			if (condition instanceof UserCondition || condition instanceof GroupCondition)
			{
				// Once one user or group condition has passed, later ones are no longer evaluated,
				// but they still count as present.
				if (!hasUserGroupConditionBeenMetYet)
				{
					hasUserGroupConditionBeenMetYet = condition.evaluate(valueStore);
				}
				hasAnyUserGroupConditions = true;
			}
			else if (!condition.evaluate(valueStore))
			{
				return false;
			}
		}

		// User and group conditions are combined with or, and the rest with and. With none of them
		// present this is false == false, so the result is true. For example, a failing user A, a
		// passing group G and a passing other condition give true.
		return hasAnyUserGroupConditions == hasUserGroupConditionBeenMetYet;
	}

	public List<Condition> getConditions()
	{
		return conditions;
	}

	public void prependCondition(final Condition condition)
	{
		this.conditions.add(0, condition);
	}

	public String conditionsToWiki(final ValueStore valueStore)
	{
		final StringBuffer wiki = new StringBuffer();
		boolean first = true;
		for (final Condition condition : conditions)
		{
			if (!first)
			{
				// Conditions are joined with " and " in list order; an empty list gives an empty
				// string.
				wiki.append(" and ");
			}
			first = false;
			wiki.append(condition.toString(valueStore));
		}
		return wiki.toString();
	}

	public void handleConditions(final ConditionHandler handler) throws WorkflowException
	{
		final Iterator<Condition> iterator = conditions.iterator();
		while (iterator.hasNext())
		{
			final Condition condition = iterator.next();
			handler.handle(condition);
		}
	}
}
