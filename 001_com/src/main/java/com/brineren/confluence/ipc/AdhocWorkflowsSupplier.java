/*
 * Resolves string keys against workflow objects for the supplier framework. getValue picks a
 * lookup method by the context's runtime type, and several lookups fall through to more general
 * ones: page state and task go to assignable activity, which goes to activity. Some results are
 * contexts themselves. A page yields its current state, a StatesLookup over all its states, or a
 * MetadataLookup, so chained keys such as state then tasks walk from page to state to tasks. Any
 * exception during a lookup returns null and is counted per thread to cap logging.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.AssignableActivity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.StateService;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.randombits.confluence.supplier.Supplier;
import org.randombits.confluence.supplier.SupplierException;
import org.randombits.confluence.supplier.UnsupportedContextException;

public class AdhocWorkflowsSupplier implements Supplier {

	private static final Logger log = Logger.getLogger(AdhocWorkflowsSupplier.class);

	/**
	 * When a thread's error count reaches this value, one final message is logged, and later
	 * errors on that thread are not logged at all.
	 */
	private static final int MAX_ERRORS_IN_THREAD = 50;

	private final StateAccessor stateAccessor;
	private final StateService stateService;
	private final ApprovalAccessor approvalAccessor;
	private final UserAccessor userAccessor;
	private final InternalWorkflowParameterManager workflowParameterManager;
	private final UsersListResolver usersListResolver;

	public AdhocWorkflowsSupplier(StateAccessor stateAccessor, StateService stateService, ApprovalAccessor approvalAccessor, UserAccessor userAccessor, InternalWorkflowParameterManager workflowParameterManager, UsersListResolver usersListResolver) {
		this.stateAccessor = stateAccessor;
		this.stateService = stateService;
		this.approvalAccessor = approvalAccessor;
		this.userAccessor = userAccessor;
		this.workflowParameterManager = workflowParameterManager;
		this.usersListResolver = usersListResolver;
	}

	@Override
	public boolean supportsPrefix(String prefix) {
		// A null prefix is accepted, and so is "workflow" in any letter case.
		return prefix == null || "workflow".equalsIgnoreCase(prefix);
	}

	@Override
	public boolean supportsContext(Object context) {
		return (context instanceof AbstractPage || context instanceof PageTask || context instanceof PageState || context instanceof ApprovalCheck || context instanceof MetadataLookup || context instanceof TaskCompletion || context instanceof StatesLookup || context instanceof Assignment);
	}

	@Override
	public Object getValue(Object context, String key) throws UnsupportedContextException, SupplierException {
		try {
			// The first matching branch wins, which matters for an object that is an instance of
			// more than one listed type. An Assignment, for example, is only reached when it is
			// not also a PageState, PageTask or TaskCompletion.
			if (context instanceof AbstractPage) {
				return getAbstractPageValue(key, (AbstractPage) context);
			} else if (context instanceof PageState) {
				return getPageStateValue(key, (PageState) context);
			} else if (context instanceof PageTask) {
				return getTaskValue(key, (PageTask) context);
			} else if (context instanceof MetadataLookup) {
				return getMetadataValue(key, (MetadataLookup) context);
			} else if (context instanceof ApprovalCheck) {
				return getApprovalCheckValue(key, (ApprovalCheck) context);
			} else if (context instanceof TaskCompletion) {
				return getTaskCompletionValue(key, (TaskCompletion)context);
			} else if (context instanceof StatesLookup) {
				return getStatesPageValue(key, (StatesLookup)context);
			} else if (context instanceof Assignment) {
				return getActivityValue(key, (Assignment)context);
			}

			// Unreachable for the types accepted by supportsContext, but any other context gets
			// null here rather than an UnsupportedContextException.
			return null;
		} catch (Exception e) {
			final int count;
			// The count sits in a static ThreadLocal that this class never resets, so it builds up
			// across calls on the same thread. With the limit at 50, errors 1 to 49 are logged,
			// the 50th logs the "too many errors" notice, and from the 51st on nothing is logged.
			if (errorCount.get() == null) {
				count = 1;
				errorCount.set(1);
			} else {
				count = errorCount.get().intValue() + 1;
				errorCount.set(count);
			}
			if (count < MAX_ERRORS_IN_THREAD) {
				// The full stack trace is written only when debug is enabled; otherwise only the
				// exception's toString is logged, though still at error level.
				if (log.isDebugEnabled()) {
					log.error("", e);
				} else {
					log.error(e.toString());
				}
			} else if (count == MAX_ERRORS_IN_THREAD) {
				log.error("too many errors ("+count+"): "+e+". No more errors will be logged in this request");
			}
			return null;
		}
	}

	private Object getMetadataValue(String key, MetadataLookup lookup) {
		// Any key is taken as a workflow parameter name and read for the page wrapped by the
		// lookup.
		return workflowParameterManager.getParameterValue(lookup.page, key);
	}

	private Object getPageStateValue(String key, PageState state) {
		// "tasks" and "activetasks" are aliases, as are "duedate" and "expirydate". Keys not
		// matched here fall through to the assignable-activity keys, such as assignee.
		if ("tasks".equals(key) || "activetasks".equals(key))
			return state.getPageTasks().getActiveTasks();
		else if ("completedtasks".equals(key))
			return state.getPageTasks().getCompletedTasks();
		else if ("alltasks".equals(key))
			return state.getPageTasks().get();
		else if ("version".equals(key))
			return new Integer(state.getVersion());
		else if ("duedate".equals(key) || "expirydate".equals(key))
			return state.getExpirationDate();
		else if ("allapprovals".equals(key))
			return approvalAccessor.getApprovalChecks(state.getPage(), state);
		else
			return getAssignableActivityValue(key, state);
	}

	private Object getTaskValue(String key, PageTask task) {
		if ("completed".equals(key))
			return task.isCompleted();
		else if ("completion".equals(key))
			return task.getLastCompletion();
		else if ("completions".equals(key))
			return task.getCompletions();
		else if ("duedate".equals(key))
			return task.getDueDate();
		else
			return getAssignableActivityValue(key, task);
	}

	private Object getTaskCompletionValue(String key, TaskCompletion completion) {
		if ("outcome".equals(key))
			return completion.getOutcome();
		else if ("approved".equals(key))
			return "approve".equals(completion.getOutcome());
		else if ("rejected".equals(key))
			return "reject".equals(completion.getOutcome());
		else
			return getActivityValue(key, completion);
	}

	/**
	 * Shared by page states and tasks; "name" and "state" both return the activity's name.
	 */
	private Object getAssignableActivityValue(String key, AssignableActivity activity) {
		if ("name".equals(key) || "state".equals(key))
			return activity.getName();
		else if ("assignee".equals(key)) {
			// Only the most recent assignment is consulted, and only the first entry of its split,
			// trimmed names is resolved to a user. With no assignment, or an unset names string,
			// the result is null.
			final Assignment assignment = activity.getLastAssignment();
			if (assignment != null && TextUtils.stringSet(assignment.getAssigneeNames())) {
				final String[] names = MiscUtils.splitAndTrim(assignment.getAssigneeNames());
				return userAccessor.getUserByName(names[0]);
			}
			return null;
		} else if ("assignees".equals(key)) {
			final Assignment assignment = activity.getLastAssignment();
			if (assignment != null && TextUtils.stringSet(assignment.getAssigneeNames())) {
				// Unlike "assignee", this resolves the whole names string to a list of users.
				return usersListResolver.getAsUsers(assignment.getAssigneeNames());
			}
			return null;
		}
		else if ("assignment".equals(key))
			return activity.getLastAssignment();
		else if ("assignments".equals(key))
			return activity.getAssignments();
		else
			return getActivityValue(key, activity);
	}

	private Object getActivityValue(String key, Activity activity) {
		// Unknown keys at the end of the fall-through chain return null.
		if ("user".equals(key))
			return userAccessor.getUserByName(activity.getUserName());
		else if ("date".equals(key))
			return activity.getDate();
		else if ("comment".equals(key))
			return activity.getComment();
		else
			return null;
	}

	private Object getApprovalCheckValue(String key, ApprovalCheck approval) {
		if ("name".equals(key))
			return approval.getName();
		else if ("approved".equals(key))
			return approval.isApproved();
		else if ("rejected".equals(key))
			return !approval.isApproved();
		else if ("version".equals(key))
			return new Integer(approval.getVersion());
		// Name, status and version are answered before this point. The remaining keys describe the
		// last approver, so when none is recorded every one of them returns null.
		final Approver lastApprover = approval.getLastApprover();
		if (lastApprover == null)
			return null;
		else if ("date".equals(key))
			return lastApprover.getDate();
		else if ("comment".equals(key))
			return lastApprover.getComment();
		else if ("user".equals(key))
			return userAccessor.getUserByName(lastApprover.getUser());
		else
			return null;
	}

	private List<PageState> getStatesPageValue(String key, StatesLookup statesLookup) {
		// "all" returns the wrapped list itself. Any other key is a state name matched without
		// case, so "draft" collects every state named "Draft", and no match gives an empty list.
		if ("all".equals(key)) return statesLookup.states;

		final List<PageState> states = new ArrayList<PageState>();
		for (final PageState pageState : statesLookup.states) {
			if (pageState.getName().equalsIgnoreCase(key)) states.add(pageState);
		}
		return states;
	}

	private Object getAbstractPageValue(String key, AbstractPage page) {
		// The cast requires the service to return a PageState or null.
		final PageState state = (PageState) stateService.getCurrentState(page);
		// "approvals" is checked before the null test, so the accessor may receive a null state.
		// Every other key returns null when the page has no current state.
		if ("approvals".equals(key))
			return approvalAccessor.getApprovalChecks(page, state);
		if (state == null)
			return null;
		else if ("state".equals(key))
			return state;
		else if ("states".equals(key))
			return new StatesLookup(stateAccessor.getPageStates(page));
		else if ("tasks".equals(key))
			return state.getPageTasks().getActiveTasks();
		else if ("metadata".equals(key))
			return new MetadataLookup(page);
		else
			return null;
	}

	/**
	 * Holds a state list only so that getValue can send the following key to name filtering.
	 */
	private class StatesLookup {
		List<PageState> states;
		private StatesLookup(List<PageState> pageStates) {
			this.states = pageStates;
		}
	}

	private class MetadataLookup {
		AbstractPage page;
		private MetadataLookup(AbstractPage page) {
			this.page = page;
		}
	}

	// errors counter
	private static ThreadLocal<Integer> errorCount = new ThreadLocal<Integer>();

}
