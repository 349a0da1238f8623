/*
 * Combines the workflows a page belongs to into one view that the rest of the workflow code
 * queries. The constructor keeps the workflow list and takes the states container and the read-ack
 * from the first workflow that supplies each. It then links itself and the page to the value store
 * and fills in the stored page state from the matching state definition. Most queries scan the
 * workflows in list order and return either the first non-null value or true as soon as any
 * workflow says so. Approvals come from the current state and from every entry in allWorkflows,
 * which also holds dummy workflows added later; they are filtered by page labels and sorted by
 * name so that getApproval can binary-search them.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents any number of workflows a page is a member of.
 *
 * This class is not intended to be thread-safe and could be cached in ValueStore
 */
public class PageWorkflows
{

	/**
	 * The list passed in is held as it is, not copied, so getWorkflows hands back the caller's own
	 * list. Dummy workflows never enter it.
	 */
	private List<Workflow> workflows;

	/*
	 * Modified internal list if workflows for adding a dummy workflow (created from
	 * page-level approvals).
	 */
	private List<Workflow> allWorkflows;

	private AbstractPage page;

	/**
	 * Taken from the first workflow whose states container has at least one state, and null when
	 * none has one. The state queries below check for that null before using it.
	 */
	private StatesContainer statesContainer;

	// the workflow read and acknowledge
	private ReadAck readAck;

	/**
	 * Also the source of the page and of the stored PageState that several methods read.
	 */
	private ValueStore valueStore;

	// Overridden page-level parameters
	private PageWorkflowParameters parameters;

	/*
	 * A workflow property affecting behavior like validating of tasks during a
	 * state transition. This flag is sometimes set dynamically in the process of
	 * carrying out an action.
	 */
	private boolean strictTasks;

	/*
	 * For some operations depending on the type of target ( page workflow vs
	 * default workflow).
	 */
	private boolean pageWorkflow;

	public PageWorkflows(ValueStore valueStore, List<Workflow> workflows, boolean pageWorkflow)
	{
		if (workflows != null)
			this.workflows = workflows;
		else
			this.workflows = new ArrayList<Workflow>();

		this.pageWorkflow = pageWorkflow;
		// A separate list, so that adding dummy workflows changes neither workflows nor the
		// caller's list.
		allWorkflows = new ArrayList<Workflow>(this.workflows);
		// Must run before the stored page state is enriched below, because getEnrichedPageState
		// reads statesContainer; if it ran later, no state flags would be copied.
		loadStates();
		loadReadAck();
		// Sets both page and this.valueStore, which the next lines read.
		setValueStore(valueStore);
		PageState pageState = this.valueStore.getPageState();
		// A missing page state stays missing in the store; getPageState builds an initial one on
		// demand instead.
		if (pageState != null)
			this.valueStore.setPageState(getEnrichedPageState(pageState));
	}

	public void setValueStore(ValueStore valueStore)
	{
		// The page is read from the store, so switching stores also switches the page whose labels
		// and approvals are used.
		this.page =valueStore.getPage();
		this.valueStore = valueStore;
		// Makes the link two-way, so the store can reach this object.
		valueStore.setPageWorkflows(this);
	}

	public Map getProperties()
	{
		// Maps are merged with putAll in list order, so on a shared key the later workflow wins.
		// For example, if the first maps k to 1 and the second maps k to 2, the result maps k to
		// 2. Dummy workflows are not included.
		Map properties = new HashMap();
		for (Workflow workflow : workflows)
		{
			if (workflow.getProperties() != null)
				properties.putAll(workflow.getProperties());
		}
		return properties;
	}

	private PageState getPageState()
	{
        PageState pageState=valueStore.getPageState();
	    // Falls back to a new PageState named after the initial state. It is not written back to
	    // the store, so each call builds a fresh one.
	    if (pageState==null &&  statesContainer!=null && statesContainer.getInitialState()!=null)
	        pageState=new PageState(statesContainer.getInitialState().getName());
	    return pageState;
	}

	/**
	 * @return the given PageState enriched with data from containing state object
	 *
	 *  In addition _might set_ 'description' if null.
	 */
	public PageState getEnrichedPageState(PageState pageState)
	{
		// Changes and returns the same object. A null input, or no states container, returns it
		// untouched.
		if (pageState != null && statesContainer != null)
		{
			State sc = statesContainer.getState(pageState);
			if (sc != null)
			{
				pageState.setTaskable(sc.isTaskable());
				pageState.setAssignable(sc.isAssignable());
				// The description is filled only when absent, while the other flags are always
				// overwritten from the state definition.
				if (pageState.getDescription() == null && sc.getDescription() != null)
					pageState.setDescription(sc.getDescription());
				// Published simply mirrors whether this is the final state.
				pageState.setPublished(sc.isFinalState());
				pageState.setVersionsCompleted(sc.isVersionsCompleted());
				pageState.setChangeDueDate(sc.isChangeDueDate());
				pageState.setColour(sc.getColour());
			}
		}
		return pageState;
	}

	public PageWorkflowParameters getPageWorkflowParameters()
	{
		return parameters;
	}

	public void setPageWorkflowParameters(PageWorkflowParameters pageWorkflowParameters)
	{
		this.parameters = pageWorkflowParameters;
	}

	public PageTasks getTasks()
	{
		// Expects the store to already hold a page state; the initial-state fallback of
		// getPageState is not used here.
		return valueStore.getPageState().getPageTasks();
	}

	public Map getProperties(String propertiesKey)
	{
		// Looks up the merged map under the key built by Workflow.makePropertiesKey, giving null
		// when no workflow defines it.
		return (Map) getProperties().get(Workflow.makePropertiesKey(propertiesKey));
	}

	public String getProperty(String propertiesKey, String propertyName)
	{
		Map properties = getProperties(propertiesKey);
		if (properties == null)
		{
			return null;
		}
		return (String) properties.get(propertyName);
	}

	public String getCssUrl()
	{
		for (Workflow workflow : workflows)
		{
			// The first non-null CSS URL in list order wins and later workflows are not consulted;
			// the two template getters below work the same way.
			String cssUrl = workflow.getCssUrl();
			if (cssUrl != null)
			{
				return cssUrl;
			}
		}
		return null;
	}

	public String getPageHeaderTemplate()
	{
		for (Workflow workflow : workflows)
		{
			String template = workflow.getPageHeaderTemplate();
			if (template != null)
			{
				return template;
			}
		}
		return null;
	}

	public String getPageFooterTemplate()
	{
		for (Workflow workflow : workflows)
		{
			String template = workflow.getPageFooterTemplate();
			if (template != null)
			{
				return template;
			}
		}
		return null;
	}

	public String getPageHeaderBody(boolean readOnly)
	{
		for (Workflow workflow : workflows)
		{
			// Picks the first workflow that has a header object and returns its body for the given
			// mode without looking further.
			if (workflow.getWorkflowPagePageHeader() != null)
			{
				return workflow.getWorkflowPagePageHeader().getBody(readOnly);
			}
		}
		return null;
	}

	public String getPageFooterBody(boolean readOnly)
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.getWorkflowPagePageFooter() != null)
			{
				return workflow.getWorkflowPagePageFooter().getBody(readOnly);
			}
		}
		return null;
	}

	public List<String> getWorkflowAdminUsers()
	{
		// The TreeSet drops duplicates and sorts the names. For example, "bob,alice" and "alice"
		// give [alice, bob].
		Set<String> adminUsers = new TreeSet<String>();
		for (Workflow workflow : workflows)
		{
			String workflowAdminUserNames = workflow.getAdminUserNames();
			if (workflowAdminUserNames != null)
				adminUsers.addAll(Arrays.asList(workflowAdminUserNames.split("[\\s,]")));
		}
		return new ArrayList<String>(adminUsers);
	}

	public String getInitMacros()
	{
		// Init macros of all workflows are concatenated in list order with no separator. The
		// result is an empty string when none define one.
		StringBuffer sb = new StringBuffer();
		for (Workflow workflow : workflows)
		{
			String init = workflow.getInitMacro();
			if (init != null)
			{
				sb.append(init);
			}
		}
		return sb.toString();
	}

	public StatesContainer getStatesContainer()
	{
		return statesContainer;
	}

	public ReadAck getReadAck()
	{
		return readAck;
	}

	public boolean isStandAloneReadAck()
	{
		// True when a read-acknowledge exists but no states container does, meaning read-ack runs
		// without states.
		return getReadAck() != null && getStatesContainer() == null;
	}

	public State getState(String name)
	{
		return statesContainer != null ? statesContainer.getState(name) : null;
	}

	public State getInitialState()
	{
		return statesContainer != null ? statesContainer.getInitialState() : null;
	}

	private void loadStates()
	{
		for (Workflow workflow : workflows)
		{
			StatesContainer workflowStatesContainer = workflow.getStatesContainer();
			// Containers with zero states are skipped, so they do not block a later workflow's
			// states.
			if (workflowStatesContainer != null && workflowStatesContainer.size() > 0)
			{
				this.statesContainer = workflowStatesContainer;
				break;
			}
		}
	}

	private void loadReadAck()
	{
		for (Workflow workflow : workflows)
		{
			// For each workflow, its own read-ack is checked before the one on its final state.
			// The first workflow supplying either wins.
			if (workflow.getReadAck() != null)
			{
				this.readAck = workflow.getReadAck();
				break;
			}
			else if (workflow.getStatesContainer() != null && workflow.getStatesContainer().getFinalState() != null
					&& workflow.getStatesContainer().getFinalState().getReadAck() != null)
			{
				this.readAck = workflow.getStatesContainer().getFinalState().getReadAck();
				break;
			}
		}
	}

	public boolean isLabelSticky(Label label)
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.isLabelSticky(label))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isAdhoc()
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.isAdhoc())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The function which makes show/hide decisions depending on configuration
	 * option and viewing user privileges.
	 */
	public boolean isShowPageStatus(boolean userCanEdit)
	{
	    // Returns false if any workflow hides the status for everyone, or hides it from
	    // non-editors while userCanEdit is false. Otherwise, including for an empty list, it
	    // returns true.
	    for (Workflow workflow : workflows)
        {
            // 1: hidden for all viewers, 2: hidden for viewers without edit permission
            if (workflow.getHideStatus() == Workflow.HIDE_STATUS)
                return false;
            else if (workflow.getHideStatus() == Workflow.READ_ONLY)
            {
                if (!userCanEdit)
                    return false;
            }
        }
	    return true;
    }

	public boolean isHidStates()
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.isHideStates())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isDisplayProgressTracker()
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.isDisplayProgressTracker())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isInPagePublishing()
	{
		// In-page publishing requires a states container that defines a final state.
		return statesContainer != null ? statesContainer.getFinalState() != null : false;
	}

	/**
	 *
	 * @param workflow
	 *            a workflow not attached to any page carrying approvals
	 */
	public void addDummyWorkflow(Workflow workflow)
	{
		// Workflows without approvals are ignored, and the list is re-sorted by Workflow's natural
		// order after each add. Only allWorkflows changes, so among the methods here only
		// getApprovals and isEmpty see the dummy.
		if (workflow != null && workflow.getApprovals().size() > 0)
		{
			allWorkflows.add(workflow);
			Collections.sort(allWorkflows);
		}
	}

	public boolean isEmpty()
	{
		// Counts dummy workflows too, so a page whose only workflow is a dummy is not empty.
		return allWorkflows.size() == 0;
	}

	public List<Approval> getApprovals(final PageState pageState)
	{
		List<Approval> approvals = new ArrayList<Approval>();

		// State approvals are added first, then each workflow's page approvals; the name sort
		// below replaces this order.
		approvals.addAll(getStateApprovals(pageState));

		for (Workflow workflow : allWorkflows)
		{
			approvals.addAll(workflow.getApprovals(page));
		}

		/*
		 * remove approvals that do not have a corresponding label
		 */
		List<Label> pageLabels = null;
		// An approval without a label is always kept, and one with a label is kept only if the
		// page carries that label. Page labels are read at most once, and only when a labelled
		// approval appears.
		for (Iterator<Approval> it = approvals.iterator(); it.hasNext();)
		{
			Approval approval = it.next();
			if (approval.getLabel() != null)
			{
				if (pageLabels == null)
				{
					pageLabels = page.getLabels();
				}
				if (!pageLabels.contains(approval.getLabel()))
				{
					it.remove();
				}
			}
		}

		/*
		 * Sort on names, which makes it possible to use a binary search (by name).
		 */
		Collections.sort(approvals, new Comparator<Approval>()
		{
			@Override
			public int compare(Approval o1, Approval o2)
			{
				// Collections.sort is stable, so approvals sharing a name keep the order in which
				// they were gathered.
				return o1.getName().compareTo(o2.getName());
			}
		});

		return approvals;
	}

	private List<Approval> getStateApprovals(PageState pageState)
	{
		if (statesContainer != null)
		{
			State state;
			// With no page state, the initial state's approvals are used.
			if (pageState != null)
			{
				state = statesContainer.getState(pageState.getState());
			}
			else
			{
				state = statesContainer.getInitialState();
			}
			if (state != null)
			{
				return state.getApprovals(page);
			}
		}
		// Returned when there is no states container or no state matches.
		return Approval.EMPTY_LIST;
	}

	public boolean hasTriggers()
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.hasTriggers())
				return true;
		}
		return false;
	}

	public List<Workflow> getWorkflows()
	{
		return workflows;
	}

	public boolean isUpdateStatus()
	{
		for (Workflow workflow : workflows)
		{
			if (workflow.isUpdateStatus())
				return true;
		}
		return false;
	}

	public String[] getWorkflowIds()
	{
		// The page ids of the real workflows, as strings, in list order; dummy workflows are
		// excluded.
		String[] ids = new String[workflows.size()];
		int i = 0;
		for (Workflow workflow : workflows)
		{
			ids[i++] = Long.toString(workflow.getPageId());
		}
		return ids;
	}

	public void setStateModel(PageState pageState)
	{
		// An unknown state name leaves the state mode untouched.
		State state = getState(pageState.getState());
		if (state == null)
			return;

		// For example, with states A and final B: A gets NOT_FINAL and B gets FINAL, and when no
		// state is final every known state gets DEFAULT.
		if (state.isFinalState())
			pageState.setStateMode(PageState.StateMode.FINAL);
		else if (statesContainer != null && statesContainer.getFinalState() != null)
			pageState.setStateMode(PageState.StateMode.NOT_FINAL);
		else
			pageState.setStateMode(PageState.StateMode.DEFAULT);
	}

	/**
	 * Return an Approval by simple lookup in an approval list.
	 * @param approvalName
	 * 		name of Approval
	 * @return
	 * 		the matching approval or null if not found
	 */
	public Approval getApproval(String approvalName)
	{
		List<Approval> approvals = getApprovals(valueStore.getPageState());

		// Works only because getApprovals sorts by the same name comparison; the comparator's
		// second argument is the searched name. A negative index means no approval has that name,
		// and with duplicate names any one of them may be returned.
		int ix = Collections.binarySearch(approvals, approvalName, (o1,o2) -> ((Approval)o1).getName().compareTo((String)o2));
		if (ix < 0)
		    return null;
		return approvals.get(ix);
	}

	/**
	 * Whether some final approval is required and therefore a final state can be reached.
	 */
	public boolean isRequiresFinalApproval()
	{
		if (statesContainer != null)
		{
			if (statesContainer.isRequiresFinalApproval())
				return true;
		}
		// Passing null selects the initial state's approvals together with every workflow's
		// approvals.
		List<Approval> approvals = getApprovals(null);
		for (Approval approval : approvals)
		{
			if (approval.isFinalApproval())
				return true;
		}
		return false;
	}

	public AbstractPage getPage()
	{
		return page;
	}

	public ValueStore getValueStore()
	{
		return valueStore;
	}

	public MacroDefinition getStateAsStatusMacro()
	{
	    // An unknown state gives an uncoloured status and the final state gives Green. Any other
	    // state gives Yellow when the states container requires final approval, else Blue.
	    PageState pageState=getPageState();
	    if (pageState==null)
	        return null;
		State state=getState(pageState.getName());
		if (state==null)
		    return statusMacro(pageState.getName(), null);
		if (state.isFinalState())
			return statusMacro(pageState.getName(), "Green");
		else if (getStatesContainer().isRequiresFinalApproval())
			return statusMacro(pageState.getName(), "Yellow");
		else
			return statusMacro(pageState.getName(), "Blue");
	}

	private MacroDefinition statusMacro(String name, String colour)
	{
	    Map<String,String> parameters=new HashMap<String,String>();
	    parameters.put("title", name);
	    if (colour!=null)
	        parameters.put("color", colour);
	    // Builds a Confluence "status" macro carrying the title and, when given, the color
	    // parameter.
	    MacroDefinition macroDef=MacroDefinition.builder("status").build();
        macroDef.setParameters(parameters);
        return macroDef;
	}

	@Override
	public String toString()
	{
		return "PageWorkflows{" + "workflows=" + workflows + ", valueStore=" + valueStore + '}';
	}

	public boolean isStrictTasks()
	{
		return strictTasks;
	}

	public void setStrictTasks(boolean strictTasks)
	{
		// A plain flag that this class only stores and returns.
		this.strictTasks = strictTasks;
	}

	public boolean isPageWorkflow()
	{
		return pageWorkflow;
	}

	public Workflow getFirstWorkflowWithStates()
	{
		for (Workflow workflow : workflows)
		{
			// Returns the first workflow with at least one state, in list order, or null.
			if (workflow.getStatesContainer()!=null && workflow.getStatesContainer().getStates().size()>0)
				return workflow;
		}
		return null;
	}

	public boolean isPageReadConfirmation()
	{
	    for (Workflow workflow:workflows)
	    {
	        if (workflow.isPageReadConfirmation())
	            return true;
	    }
	    return false;
	}
}
