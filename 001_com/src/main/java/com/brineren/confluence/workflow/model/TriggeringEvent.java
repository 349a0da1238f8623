package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.workflow.event.TaskEvent;
import com.brineren.workflow.event.WorkflowPageParameterUpdatedEvent;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a list of actions (Actions) each associated with conditions
 */
public class TriggeringEvent implements Comparable
// NB: this class has a natural ordering that is inconsistent with equals
{
	/* logging */
	private static final Logger log = Logger.getLogger(TriggeringEvent.class);

	/* representation */

	/** event Class */
	protected Class event;

	/** list of Trigger, in the order they were added */
	private Trigger[] triggers;

	/* custom constructors */

	public TriggeringEvent(Class event)
	{
		this.event = event;
		triggers = new Trigger[0];
	}

	/**
	 * The array is replaced by a copy one element longer, never grown in place, so an array handed
	 * out earlier by getTriggers is not changed by later additions. Triggers keep the order they
	 * were added.
	 */
	public void addTrigger(Trigger trigger)
	{
		final Trigger[] newtriggers = new Trigger[triggers.length + 1];
		System.arraycopy(triggers, 0, newtriggers, 0, triggers.length);
		newtriggers[triggers.length] = trigger;
		triggers = newtriggers;
	}

	/* behaviour methods */
	@Override
	public int compareTo(final Object o)
	{
		// Compares by event class only, so two instances with the same event class compare as 0
		// whatever triggers they hold.
		if (o instanceof TriggeringEvent) return compareTo(((TriggeringEvent) o).event);

		// Equal classes give 0; otherwise the order follows the fully qualified class names.
		if (o instanceof Class) return event.equals(o) ? 0 : event.getName().compareTo(((Class) o).getName());

		// An event of this class or any subclass compares as 0, so a lookup with a concrete event
		// finds the entry registered for its ancestor class. Otherwise the order follows the name
		// of the event's runtime class.
		if (o instanceof ConfluenceEvent) return event.isAssignableFrom(o.getClass()) ? 0 : event.getName().compareTo(o.getClass().getName());

		// Any other type throws here. A null argument fails earlier, with a NullPointerException
		// from getClass.
		throw new IncompatibleClassChangeError("invalid object type " + o.getClass().getName());
	}

	/* accessors */

	public Class getEvent()
	{
		return event;
	}

	/**
	 * Returns the triggers whose own event matches the given event, with names compared
	 * case-insensitively. Event types not listed below return every trigger. Any exception while
	 * matching gives an empty array, never null.
	 */
	public Trigger[] getTriggers(final ConfluenceEvent event)
	{
		try
		{
			if (event instanceof LabelEvent)
			{
				return new TriggerSieve<LabelEvent>()
				{
					@Override
					public boolean matches(final LabelEvent triggerEvent)
					{
						// A trigger label without a name matches any label. Otherwise the two
						// labels must be equal.
						return !TextUtils.stringSet(triggerEvent.getLabel().getName())
								|| ((LabelEvent) event).getLabel().equals(triggerEvent.getLabel());
					}
				}.filter();
			}
			// FIXME: there must be a better way to do this inheritance matching,
			// than explicitely coding in a special case for each subclass
			else
				if (event instanceof InternalApprovalEvent)
				{
					return new TriggerSieve<InternalApprovalEvent>()
					{
						@Override
						public boolean matches(final InternalApprovalEvent triggerEvent)
						{
							if (((InternalApprovalEvent) event).getApprovalName().equalsIgnoreCase(triggerEvent.getApprovalName()))
							{
								final boolean f1 = ((InternalApprovalEvent) event).isPartial();
								final boolean f2 = triggerEvent.isPartial();
								// The partial flags must agree: both partial or both not.
								return (f1 && f2) || (!f1 && !f2);
							}
							return false;
						}
					}.filter();
				}
				else
					if (event instanceof WorkflowCustomEvent)
					{
						return new TriggerSieve<WorkflowCustomEvent>()
						{
							@Override
							public boolean matches(final WorkflowCustomEvent triggerEvent)
							{
								if (((WorkflowCustomEvent) event).getEventName().equalsIgnoreCase(triggerEvent.getEventName()))
								{
									final boolean f1 = ((WorkflowCustomEvent) event).isSuccess();
									final boolean f2 = triggerEvent.isSuccess();
									// The success flags must agree: both successful or both not.
									return (f1 && f2) || (!f1 && !f2);
								}
								return false;
							}
						}.filter();

					}
					else
						if (event instanceof StateTransitionEvent)
						{
							return new TriggerSieve<StateTransitionEvent>()
							{
								@Override
								public boolean matches(final StateTransitionEvent triggerEvent)
								{
									return ((StateTransitionEvent) event).getState().getName().equalsIgnoreCase(triggerEvent.getState().getName());
								}
							}.filter();
						}
						else
							if (event instanceof StateExpireEvent)
							{
								return new TriggerSieve<StateExpireEvent>()
								{
									@Override
									public boolean matches(final StateExpireEvent triggerEvent)
									{
										// A trigger event without a state never matches.
										return (triggerEvent.getState() != null) && ((StateExpireEvent) event).getState().getName().equalsIgnoreCase(triggerEvent.getState().getName());
									}
								}.filter();
							}
							else
								if (event instanceof TaskEvent)
								{
									return new TriggerSieve<TaskEvent>()
									{
										@Override
										public boolean matches(final TaskEvent triggerEvent)
										{
											// a trigger without a task matches any task
											return triggerEvent.getTask() == null || triggerEvent.getTask().getName().equalsIgnoreCase(((TaskEvent) event).getTask().getName());
										}
									}.filter();
								}
								else
									if (event instanceof AllTasksCompleteEvent)
									{
										return new TriggerSieve<AllTasksCompleteEvent>()
										{
											@Override
											public boolean matches(final AllTasksCompleteEvent triggerEvent)
											{
												// a trigger without a state never matches
												return triggerEvent.getState() != null && ((AllTasksCompleteEvent) event).getState().getName().equalsIgnoreCase(triggerEvent.getState().getName());
											}
										}.filter();
									}
									else
										if (event instanceof WorkflowPageParameterUpdatedEvent)
										{
											return new TriggerSieve<WorkflowPageParameterUpdatedEvent>()
											{
												@Override
												public boolean matches(final WorkflowPageParameterUpdatedEvent triggerEvent)
												{
													return triggerEvent.getWorkflowParameter().getName().equalsIgnoreCase(((WorkflowPageParameterUpdatedEvent) event).getWorkflowParameter().getName());
												}
											}.filter();
										}
										else
										{
											// This returns the internal array itself, not a copy,
											// so callers share it with this instance.
											return triggers;
										}
		}
		catch (final Exception e)
		{
			/*
			 * This occurs when comparing an ancestor event trigger (the value of this.event)
			 * like "created content" with an event that does not inherit from that ancestor event
			 * (such as "deleted content").
			 */
			log.error("comparing incompatible events " + this.event + " vs. " + event, e);
			return new Trigger[0];
		}
	}

	/**
	 * Generic event match test method.
	 *
	 * @param <E> the generic ConfluenceEvent
	 */
	abstract private class TriggerSieve<E>
	{
		/**
		 * Tests whether a given event triggerEvent matches the subclass event, and generic trigger.
		 * @param e the ConfluenceEvent to match
		 * @return event matched the triggerEvent
		 */
		public abstract boolean matches(E e);

		/**
		 * Filter matching.
		 * @return array of matched triggers
		 */
		public Trigger[] filter()
		{
			final List<Trigger> filteredTriggers = new ArrayList<Trigger>();
			for (final Trigger trigger : triggers)
			{
				// The cast to E is unchecked. A trigger whose event is of another type fails
				// inside matches, and the catch in getTriggers then empties the whole result, not
				// only that trigger.
				if (matches((E) trigger.getEvent())) filteredTriggers.add(trigger);
			}
			// The result keeps the order in which the triggers were added.
			return filteredTriggers.toArray(new Trigger[filteredTriggers.size()]);
		}
	}

	/* serialisation */

	@Override
	public String toString()
	{
		return "TriggeringEvent " + TriggerEvents.eventToString(event) + actionsToString();
	}

	private String actionsToString()
	{
		final StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < triggers.length; i++)
		{
			final Trigger trigger = triggers[i];
			sb.append("[").append(trigger.getTrimmedAction(null)).append("] ");
		}
		sb.append("}");
		return sb.toString();
	}

}
