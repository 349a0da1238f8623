/*
 * Models a workflow that is built from macro parameters plus a list of parsed elements, and that
 * can serialize itself back into a "workflow" macro. The constructor copies settings from
 * WorkflowParameters and then calls registerElements. That method sorts each element into the
 * states container, approvals, triggers, parameters, header/footer or read acknowledgement, and
 * keeps every accepted element in orderedElementList so toMacro can write them back in their
 * original order. Triggers are indexed by event class in the sorted triggeringEvents array, which
 * getTriggers searches when an event arrives. validateWorkflow should run after registration: it
 * checks duration parameters and read-acknowledgement placement, then lifts a final state's read
 * acknowledgement up to workflow level.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.StateException;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.states.model.Transition;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.macros.WorkflowParameters;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.TriggeringEvent;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.confluence.workflow.model.WorkflowPageFooter;
import com.brineren.confluence.workflow.model.WorkflowPageHeader;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Workflow implements Comparable, Macroable,
		com.brineren.workflow.model.Workflow {

	public static final String PROPERTIES_PREFIX = "com.brineren.workflow.properties";
	
	/** constants to control the workflow hide status feature */
	public final static int SHOW_STATUS = 0;
	/**
	 * Values for hideStatus: toMacro writes 1 as "true", and writes any other positive value as
	 * "readonly".
	 */
	public final static int HIDE_STATUS = 1;
	public final static int READ_ONLY = 2;

	// seed value used by hashCode()
	private final int SEED = 17;

	/**
	 * Null or empty means isActiveForLabels accepts every page, whatever invertLabels says.
	 */
	private List<Label> labels; // labels the workflow is connected to
	private boolean invertLabels; // inverted labels
	/**
	 * Kept sorted by the String setter so isLabelSticky can binary-search it; stays null until a
	 * setter assigns it.
	 */
	private Label[] stickyLabels; // holds all labels that make the workflow
									// sticky

	private StatesContainer statesContainer;
	/**
	 * Filled by registerApproval; when it is non-empty the workflow counts as legacy (isLegacy)
	 * and the no-argument getApprovals throws.
	 */
	private List<Approval> approvals;
	private ReadAck readAck;
	private List<Trigger> triggers;
	private String cssUrl;
	private String adminUserNames;
	private String pageHeadingTemplate;
	private String pageFooterTemplate;
	private WorkflowPageHeader workflowPagePageHeader;
	private WorkflowPageFooter workflowPagePageFooter;
	/**
	 * Keys carry the PROPERTIES_PREFIX form built by makePropertiesKey; the constructor replaces
	 * null with an empty map, so this is never null.
	 */
	private final Map<String, Map<String, String>> properties;
	private WorkflowParameters parameters;
	private boolean pageWorkflow;
	private boolean blogPostWorkflow;
	private boolean active;
	private boolean hideStates;
	private boolean displayProgressTracker;
	private boolean pageReadConfirmation;
	/**
	 * Stays 0 for workflows made by the no-argument constructor, which makes hashCode fall back to
	 * the name.
	 */
	private final long pageId;
	private String name;
	private String description;
	private Instructions createInstructions;
	private String tip;
	/**
	 * One entry per distinct event class, re-sorted after each addition; grown one slot at a time
	 * by registerTrigger.
	 */
	private TriggeringEvent[] triggeringEvents;
	/**
	 * Sorted snapshot of the approval names, taken once in the constructor; approvals registered
	 * later are not reflected here.
	 */
	private String[] approvalNames;
	private final int version;
	private String key;
	private String blueprintKey;
	private boolean updateStatus;
	private String initMacro;
	private int hideStatus;
	private List<WorkflowParameter> workflowParameters;
	private boolean adhoc;
	private TasksMode tasksMode;

	// holds an error message from a macro
	private String errorMessage;
	// space key of the container holding the workflow
	private transient String containerSpaceKey;
	// rendered form of the description
	private transient String renderedDescription;

	// For referring to the parent handle of the CHW which holds a workflow
	private transient String handle;

	// transient type
	private transient WorkflowType type;
	/**
	 * Every registered element except a skipped duplicate ReadAck, in input order; toMacro
	 * serializes the Macroable ones from this list.
	 */
	private List<WorkflowElement> orderedElementList;
	/**
	 * The type of workflow
	 */
	public enum WorkflowType {
		SPACE, LINKED_SPACE, SPACE_TEMPLATE, GLOBALE_TEMPLATE, PAGE
	}

	/**
	 * The order of steps matters. adminUserNames is set before registerElements so that registered
	 * approvals and state approvals receive it, and setApprovalNames must follow registerElements
	 * because it reads the approvals list that call fills.
	 */
	public Workflow(
		WorkflowParameters parameters,
		List elements,
		Map<String, Map<String, String>> properties
	) throws WorkflowException {
		super();
		this.parameters = parameters;
		AbstractPage page;
		try {
			page = parameters.getAbstractPage();
			pageId = page.getId();
		} catch (MacroException e) {
			// A page lookup failure becomes an unchecked exception, so the final pageId field is
			// only ever assigned from a real page.
			throw new RuntimeException();
		}
		this.setName(parameters.getName() != null
			? parameters.getName() : "");
		// Falls back to the name, which setName has already trimmed; for example, a name of "
		// Review " with no description gives the description "Review".
		this.description = parameters.getDescription() != null ? 
			parameters.getDescription() : name;
		this.tip = parameters.getTip();
		this.version = page.getVersion();
		this.adminUserNames = parameters.getAdminUsers();
		this.hideStatus = parameters.getHidestatus();
		this.key = parameters.getKey();

		this.blueprintKey = parameters.getBlueprintKey();

		this.initMacro = parameters.getInitMacro();
		if (StringUtils.isNotBlank(initMacro)) {
			// Wraps the bare macro name in braces with a trailing newline; for example, "init"
			// becomes "{init}\n".
			this.initMacro = "{" + initMacro + "}\n";
		}

		registerElements(elements);
		setApprovalNames();
		if (properties != null) {
			this.properties = properties;
		} else {
			this.properties=new HashMap<String,Map<String,String>>();
		}
		pageWorkflow = parameters.isPageWorkflows();
		blogPostWorkflow = parameters.isBlogPostWorkflow();
		cssUrl = parameters.getWorkflowCss();
		pageHeadingTemplate = parameters.getPageHeaderTemplate();
		pageFooterTemplate = parameters.getPageFooterTemplate();
		setStickyLabels(parameters.getStickyLabels());
		setCssUrl(parameters.getWorkflowCss());
		active = parameters.isActive();
		this.adhoc = parameters.isAdhoc();
		hideStates = parameters.isHideStates();
		tasksMode = parameters.getTasksMode();
		displayProgressTracker = parameters.isDisplayProgressTracker();
		updateStatus = parameters.isUpdateStatus();
		labels = parameters.getLabels();		
		invertLabels = parameters.isInvertLabels();
		this.setPageReadConfirmation(parameters.isPageReadConfirmation());
	}

	public int getHideStatus() {
		return hideStatus;
	}

	public void setHideStatus(int hideStatus) {
		this.hideStatus = hideStatus;
	}

	/**
	 * Builds a throwaway workflow holding one state that carries the given approvals, with empty
	 * parameters and null properties (so an empty map). Any exception is rethrown unchecked, with
	 * the original exception kept as its cause.
	 */
	public static Workflow createDummyWorkflow(
		String stateName,
		List<Approval> approvals,
		AbstractPage page
	) {
		com.brineren.confluence.states.model.State state = new com.brineren.confluence.states.model.State(stateName, false);
		state.setApprovals(approvals);
		try {
			return new Workflow(
				new WorkflowParameters(new HashMap(), page.toPageContext(), null),
				Collections.singletonList(state),
				null
			);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Constructs a default workflow for when creating a new one
	 */
	public Workflow() {
		// hideStatus stays 0 (SHOW_STATUS) and displayProgressTracker stays false here; readAck,
		// stickyLabels, parameters and approvalNames stay null.
		active = true;
		pageWorkflow=true;
		blogPostWorkflow=true;
		pageId = 0L;
		version = 0;
		this.setName("New Workflow");
		statesContainer = new StatesContainer();
		approvals = new ArrayList<Approval>();
		properties = new HashMap<String,Map<String,String>>();
		triggers = new ArrayList<Trigger>();
		triggeringEvents = new TriggeringEvent[0];
		orderedElementList = new ArrayList<WorkflowElement>();
		workflowParameters = new ArrayList<WorkflowParameter>();
		tasksMode = TasksMode.DEFAULT;
		labels = new ArrayList<Label>();
	}

	/**
	 * Collects the approval names into an array and sorts it, so getSortedApprovalNames returns
	 * them alphabetically.
	 */
	private void setApprovalNames() {
		approvalNames = new String[approvals.size()];
		int i = 0;
		for (Object approvalObject : approvals) {
			Approval approval = (Approval) approvalObject;
			approvalNames[i++] = approval.getName();
		}
		Arrays.sort(approvalNames);
	}

	/**
	 * Resets every collection it fills, so calling it again replaces the earlier registration. The
	 * readAck field is not reset, however. Each element must be a WorkflowElement, or the cast
	 * throws ClassCastException.
	 */
	public void registerElements(List elements) throws WorkflowException {
		workflowParameters = new ArrayList<WorkflowParameter>(); 
		triggeringEvents = new TriggeringEvent[0];
		approvals = new ArrayList<Approval>();
		triggers = new ArrayList<Trigger>();
		statesContainer = new StatesContainer(); 
		orderedElementList=new ArrayList<WorkflowElement>();
	    for(Object elementObject:elements) {
	    	WorkflowElement element=(WorkflowElement)elementObject;
	    	if(element instanceof Trigger) {
	    		registerTrigger((Trigger)element);
	    	} else if(element instanceof Approval) {
	    		registerApproval((Approval)element);
	    	} else if(element instanceof com.brineren.workflow.model.Workflow.State) {
	    		registerState((com.brineren.confluence.states.model.State)element);
	    	} else if(element instanceof WorkflowParameter) {
	    		workflowParameters.add((WorkflowParameter)element);
	    	} else if (element instanceof WorkflowPageFooter) {
	    		setWorkflowPagePageFooter((WorkflowPageFooter)element);
	    	} else if (element instanceof WorkflowPageHeader) {
	    		setWorkflowPagePageHeader((WorkflowPageHeader)element);
	    	} else if (element instanceof ReadAck) {
	    		// The first ReadAck wins, and a skipped one is also left out of
	    		// orderedElementList. A readAck held from an earlier call, or moved up by
	    		// moveReadAckMacroOutOfState, causes new ones to be skipped as well.
	    		if (readAck != null) {
					// We are ignoring the ReadAck if it has already been initialized.
	    			continue;
				}
	    		setReadAck((ReadAck)element);
	    	}
	    	// Elements of types matched by none of the branches above still land in the ordered
	    	// list, so toMacro can write them back if they are Macroable.
	    	orderedElementList.add(element);
	    }
	}

	/**
	 * Inserts newState right after oldState in the ordered list, and appends it when oldState is
	 * absent or last. For example, with [A, B, C] and oldState B at index 1, the list becomes [A,
	 * B, new, C].
	 */
	public void addState(com.brineren.confluence.states.model.State oldState,
			com.brineren.confluence.states.model.State newState) throws StateException {
		int ix = orderedElementList.indexOf(oldState);
		if (ix < 0 || ix == orderedElementList.size() - 1) {
			orderedElementList.add(newState);
		} else {
			orderedElementList.add(ix + 1, newState);
		}
		statesContainer.addState(oldState, newState);
	}

	public void removeState(String name) {
		// An unknown name is a no-op. Otherwise the state is removed from the ordered list by
		// equals before it leaves the container.
		com.brineren.workflow.model.Workflow.State removedState = statesContainer.getState(name);
		if (removedState == null) {
			return;
		}
		orderedElementList.removeIf(state -> (state.equals(removedState)));
		statesContainer.removeState(name);
	}
	
	/**
	 * Returns a new list, in registration order, of the triggers whose isExplicit is true.
	 */
	public List<Trigger> getExplicitTriggers() {
		List<Trigger> explicitTriggers = new ArrayList<Trigger>();
		for (Trigger trigger: triggers) {
			if(trigger.isExplicit()) {
				explicitTriggers.add(trigger);
			}
		}
		return explicitTriggers;	
	}

	/**
	 * Pushes this workflow's admin user names into the state's approvals before adding the state
	 * with a null predecessor.
	 */
	public void registerState(com.brineren.confluence.states.model.State state) throws WorkflowException {
		for (Approval approval : state.getApprovals()) {
			approval.setAdminUserNames(adminUserNames);
		}
		statesContainer.addState(null,state);
	}
	
	/**
	 * Each call registers every transition again, so calling it twice leaves duplicates in the
	 * triggers list.
	 */
	public void registerStateTransitions() {
		if(statesContainer == null) return;
		for(com.brineren.confluence.states.model.State state:statesContainer.getStates()) {
			for(Transition transition:state.getTransitions()) {
				registerTrigger(transition);
			}
		}
	}

	private void registerTrigger(Trigger trigger) {
		triggers.add(trigger);
		for (Class event : trigger.getTriggeringEvents()) {
			registerTrigger(trigger, event);
		}
	}

	/**
	 * Reuses an existing entry for the event class. Otherwise it copies the array into one slot
	 * more (for example, length 2 becomes 3), appends the new entry and re-sorts, which keeps the
	 * array order that findTriggerEvent scans.
	 */
	private void registerTrigger(Trigger trigger, Class event) {
		TriggeringEvent triggeringEvent = findTriggerEvent(event);
		if (triggeringEvent == null) {
			triggeringEvent = new TriggeringEvent(event);
			TriggeringEvent[] newevents = new TriggeringEvent[triggeringEvents.length + 1];
			System.arraycopy(triggeringEvents, 0, newevents, 0, triggeringEvents.length);
			newevents[triggeringEvents.length] = triggeringEvent;
			triggeringEvents = newevents;
			// After sorting, the array order no longer follows insertion order, so lookups return
			// the first match in sorted order.
			Arrays.sort(triggeringEvents);
		}
		triggeringEvent.addTrigger(trigger);
	}
	
	/**
	 * Should run after registerElements, since both checks read the registered parameters, states
	 * and readAck.
	 */
	public void validateWorkflow() throws WorkflowException {
		this.validateWorkflowParametersDuration();
		this.validateWorkflowReadAckMacro();
	}
	
	private void validateWorkflowParametersDuration() throws WorkflowException {
		for (WorkflowParameter param: workflowParameters) {
			if(param.getType() == WorkflowParameterType.DURATION) {
				try {
					TimerUtils.parsePeriod(param.getValue());
				} catch (Exception e) {
					// Any parse failure, whatever its type, becomes a user-facing error carrying
					// the parameter's name and raw value.
					throw new WorkflowUserException(WorkflowUserException.textRetriever.getText("brineren.awp.parameters.parameters.error.duration", new Object[] {param.getName(), param.getValue()}), true);
				}
			}
		}
	}
	
	private void validateWorkflowReadAckMacro() throws WorkflowException {
		// The two checks must run before the move, because the move overwrites this.readAck and
		// would otherwise hide a second, workflow-level read acknowledgement.
		this.validateSingleReadAckMacroCheckingFinalStates();
		this.validateReadAckMacroWithoutFinalState();
		this.moveReadAckMacroOutOfState();
	}

	/**
	 * Matches entries whose class is a supertype of the event's runtime class, or has the same
	 * name. If both a superclass and a subclass are registered, only the first match in the sorted
	 * array is returned.
	 */
	private TriggeringEvent findTriggerEvent(ConfluenceEvent event) {
		List<TriggeringEvent> triggerEvents = Arrays.asList(triggeringEvents);

		return triggerEvents.stream()
		    .filter(trigger -> trigger.getEvent().isAssignableFrom(event.getClass()) || trigger.getEvent().getName().equals(event.getClass().getName()))
		    .findFirst()
		    .orElse(null);
	}

	/**
	 * Also matches by class name, so two Class objects with equal names count as the same event
	 * even when they are not equal objects.
	 */
	private TriggeringEvent findTriggerEvent(Class event) {
		List<TriggeringEvent> triggerEvents = Arrays.asList(triggeringEvents);

		return triggerEvents.stream()
		    .filter(trigger -> trigger.getEvent().equals(event)  || trigger.getEvent().getName().equals(event.getName())
		    )
		    .findFirst()
		    .orElse(null);
	}

	/**
	 * Appends the lifted ReadAck at the end of the ordered list, so toMacro serializes it after
	 * all other elements.
	 */
	public void moveReadAckMacroOutOfState() {
		com.brineren.confluence.states.model.State finalState = this.statesContainer.getFinalState();
		if (finalState != null && finalState.getReadAck() != null) {
			// moves the final state's readack to the workflow level
			this.readAck = finalState.getReadAck();
			finalState.setReadAck(null);
			this.orderedElementList.add(this.readAck);
		}
	}

	/**
	 * Rejects a read acknowledgement that is present both on the final state and at workflow
	 * level.
	 */
	private void validateSingleReadAckMacroCheckingFinalStates() throws WorkflowException {
		com.brineren.confluence.states.model.State finalState = this.statesContainer.getFinalState();
		if (finalState != null && finalState.getReadAck() != null && this.readAck != null) {
			throw new WorkflowUserException("readack.markup.error.duplicatedMacro.stateAndOutside", true);
		}
	}

	/**
	 * A workflow-level read acknowledgement needs a final state once any state exists; a workflow
	 * with no states may carry one alone.
	 */
	private void validateReadAckMacroWithoutFinalState() throws WorkflowException {
		List<com.brineren.confluence.states.model.State> definedStates = this.statesContainer.getStates();
		com.brineren.workflow.model.Workflow.State finalState = this.statesContainer.getFinalState();
		if (!definedStates.isEmpty() && finalState == null && this.readAck != null) {
			throw new WorkflowUserException("readack.markup.error.missingFinalState", true);
		}
	}

	public void registerApproval(Approval approval) {
		approval.setAdminUserNames(adminUserNames);
		approvals.add(approval);
	}

	/**
	 * A null page yields the live internal list; otherwise it returns a new list holding only the
	 * approvals visible on that page.
	 */
	public List<Approval> getApprovals(AbstractPage page) {
		if (page == null) {
			return approvals;
		}

		List<Approval> pageApprovals = new ArrayList<Approval>();
		for (Approval approval : approvals) {
			if (approval.isVisible(page)) {
				pageApprovals.add(approval);
			}
		}
		return pageApprovals;
	}

	/**
	 * Returns null for workflows made by the no-argument constructor, because only the other
	 * constructor builds the array.
	 */
	public String[] getSortedApprovalNames() {
		return approvalNames;
	}

	/**
	 * Returns an empty array, never null, when no registered event class matches the event.
	 */
	public Trigger[] getTriggers(ConfluenceEvent event) {
		TriggeringEvent triggerEvent = findTriggerEvent(event);
		if (triggerEvent == null) {
			return new Trigger[0];
		}
		return triggerEvent.getTriggers(event);
	}
	
	/**
	 * A binary search over stickyLabels, which is only reliable when that array is sorted.
	 * setStickyLabels(List) stores the caller's order unsorted.
	 */
	public boolean isLabelSticky(Label label) {
		return stickyLabels != null
				&& Arrays.binarySearch(stickyLabels, label) >= 0;
	}

	public List<Label> getStickyLabels() {
		return stickyLabels != null ? Arrays.asList(stickyLabels) : null;
	}

	/**
	 * Copies the list into the array without sorting it.
	 */
	public void setStickyLabels(List<Label> stickyLabels) {
		this.stickyLabels = stickyLabels.toArray(
				new Label[stickyLabels.size()]);
	}

	
	/**
	 * A blank string leaves any existing sticky labels untouched. Entries are split on commas and
	 * trimmed, so "a, b" gives "a" and "b". An entry the parser rejects throws and names it,
	 * leaving the previous labels in place.
	 */
	public void setStickyLabels(String labelsList) throws WorkflowException {
		if (StringUtils.isNotBlank(labelsList)) {
			String[] labelNames = labelsList.split(",");
			List<Label> labels = new ArrayList<Label>(labelNames.length);
			for (String labelName : labelNames) {
				ParsedLabelName label = LabelParser.parse(labelName.trim());
				if (label != null) {
					labels.add(label.toLabel());
				} else {
					throw new WorkflowException("invalid label " + labelName);
				}
			}
			Collections.sort(labels); // Sort to allow isLabelSticky() to use binary search
			stickyLabels = labels.toArray(new Label[labels.size()]);
		}
	}

	public boolean hasTriggers() {
		return triggeringEvents.length > 0;
	}

	public String getCssUrl() {
		return cssUrl;
	}

	public void setCssUrl(String cssUrl) {
		this.cssUrl = cssUrl;
	}

	@Deprecated
	public Label getLabel() {
		// Only the first configured label is returned, even when several are set.
		if (labels != null && !labels.isEmpty()) {
			return labels.get(0);
		}
		return null;
	}
	
	@Override
	@Deprecated
	public String getLabelName() {
		if (getLabel() != null)
			return getLabel().getName();
		return null;
	}
	
	@Override
	public List<String> getLabelNames() {
		List<String> labelNames=new ArrayList<String>();
		if (labels != null) {
			for (Label label : labels) {
				labelNames.add(label.getName());
			}
		}
		return labelNames;
	}

	/**
	 * A match flips the result by invertLabels. With labels [x] and inversion off, [x] gives true
	 * and [y] gives false; with inversion on, the results swap. A null testLabels counts as no
	 * match.
	 */
	public boolean isActiveForLabels(List<Label> testLabels) {
		if (labels == null || labels.isEmpty() ) {
			return true;
		}

		if (testLabels != null) {
			for (Label testLabel : testLabels) {
				for (Label label : labels) {
					if (label.equals(testLabel)) {
						return !invertLabels;
					}
				}
			}
		}
		return invertLabels;
	}

	/**
	 * A blank or unparsable label becomes an empty list. When labels are configured, that makes
	 * the result equal to invertLabels.
	 */
	public boolean isActiveForLabel(String testLabel) {
		List<Label> labelsList = new ArrayList<Label>();
		if(StringUtils.isNotBlank(testLabel) && LabelParser.parse(testLabel) != null) { 
			labelsList.add(LabelParser.parse(testLabel).toLabel());
		}
		return isActiveForLabels(labelsList);
	}

	@Override
	public String getWorkflowMarkup() {
		return this.toMacro().toString();
	}

	@Override
	public List<String> getStateNames(){
		List<String> stateNames=new ArrayList<String>();
		for (com.brineren.workflow.model.Workflow.State state:statesContainer.getStates()) {
			stateNames.add(state.getName());
		}
		return stateNames;
	}

	public Map<String, Map<String,String>> getProperties() {
		return properties;
	}

	/**
	 * Looks up using the prefixed key; for example, "x" reads the entry stored under
	 * makePropertiesKey("x").
	 */
	public Map<String, String> getProperties(String key) {
		if (properties == null) {
			return null;
		}
		return properties.get(Workflow.makePropertiesKey(key));
	}

	public List<WorkflowElement> getOrderedElementList() {
		return orderedElementList;
	}
	
	/**
	 * Example: "x" becomes "com.brineren.workflow.properties.x".
	 */
	public static String makePropertiesKey(String propertiesKey) {
		return PROPERTIES_PREFIX + "." + propertiesKey;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Instructions getCreateInstructions() {
		return createInstructions;
	}

	public void setCreateInstructions(Instructions createInstructions) {
		this.createInstructions = createInstructions;
	}

	@Override
	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Page getPage(PageManager pageManager) {
		return pageManager.getPage(pageId);
	}

	public StatesContainer getStatesContainer() {
		return statesContainer;
	}

	public ReadAck getReadAck() {
		return readAck;
	}

	private void setReadAck(ReadAck readAck) {
		this.readAck = readAck;
	}

	@Override
	public List<com.brineren.workflow.model.Workflow.State> getWorkflowStates() {
		return new ArrayList<com.brineren.workflow.model.Workflow.State>(
				statesContainer.getStates());
	}

	public int getVersion() {
		return version;
	}

	public String getInitMacro() {
		return initMacro;
	}

	public void setInitMacro(String initMacro) {
		this.initMacro = initMacro;
	}

	/**
	 * With a page, it mixes the page id and version. For example, pageId 5 and version 2 give
	 * (17*37 + 5)*37 + 2 = 23460. Without a page id above 0, it uses the name's hash.
	 */
	@Override
	public int hashCode() {
		if (pageId > 0) {
			return ((SEED * 37) + (int) (pageId ^ (pageId >>> 32))) * 37 + version;
		}
		return name.hashCode();
	}

	/**
	 * Depends only on the name, so workflows with equal names get the same hex string.
	 */
	public String getWorkflowHash() {
		return Integer.toHexString(name.hashCode());
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name.trim() : null;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getPageId() {
		return pageId;
	}

	/**
	 * Usable only on non-legacy workflows, so it only ever returns an empty list; a workflow with
	 * registered approvals throws here.
	 */
	public List<Approval> getApprovals() {
		if (!approvals.isEmpty()) {
			throw new RuntimeException("Oops! Deprecated workflow");
		}
		return approvals;
	}

	public String getAdminUserNames() {
		return adminUserNames;
	}

	public void setAdminUserNames(String adminUserNames) {
		this.adminUserNames = adminUserNames;
	}

	public String getPageHeaderTemplate() {
		return pageHeadingTemplate;
	}

	public String getPageFooterTemplate() {
		return pageFooterTemplate;
	}

	/**
	 * Anything that is not a Page, including null, is judged by the blog post flag.
	 */
	public boolean isActiveForAbstractPage(AbstractPage page) {
		if (page instanceof Page) {
			return pageWorkflow;
		}
		return blogPostWorkflow;
	}

	public boolean isPageWorkflow() {
		return pageWorkflow;
	}

	public void setPageWorkflow(boolean pageWorkflow) {
		this.pageWorkflow = pageWorkflow;
	}

	public boolean isBlogPostWorkflow() {
		return blogPostWorkflow;
	}

	public void setBlogPostWorkflow(boolean blogPostWorkflow) {
		this.blogPostWorkflow = blogPostWorkflow;
	}

	public boolean isAdhoc() {
		return adhoc;
	}

	public void setAdhoc(boolean adhoc) {
		this.adhoc = adhoc;
	}
	
	/**
	 * Orders workflows by page id alone. A null argument ranks below this workflow, and a
	 * non-Workflow argument throws ClassCastException.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public int compareTo(Object o) {
		if(o == null) return 1;
		Workflow w = (Workflow)o;
		return Long.compare(pageId, w.pageId);
	}

	/**
	 * Joins the label names with ", "; for example, labels a and b give "a, b", and a null list
	 * gives "".
	 */
	protected String labelListToString(List<Label>labels) {
		StringBuilder labelString=new StringBuilder();
		if (labels != null) {
			for (Label label : labels) {
				if (labelString.length()> 0) {
					labelString.append(", ");
				}
				labelString.append(label.getName());
			}
		}
		return labelString.toString();
	}

	/**
	 * Writes simple parameters first, then the description and instructions bodies, then the
	 * ordered elements. Each element receives hasFinalState so it can serialize accordingly.
	 * Optional flags are written only when they differ from their defaults.
	 */
	@Override
	public SerializableMacro toMacro(){
		SerializableMacro macro=new SerializableMacro("workflow");
		macro.addParameter("name", name);
		macro.addParameter("key", key);
		macro.addParameter("blueprintkey", blueprintKey);
		macro.addParameter(WorkflowParameters.PARAM_WORKFLOW_LABEL[0], labelListToString(labels));
		if (invertLabels) {
			macro.addParameter("invertlabel", true);
		}
		macro.addParameter("css", cssUrl);
		macro.addParameter("adminusers",adminUserNames);
		if (stickyLabels != null && stickyLabels.length > 0) {
			StringBuilder sb = new StringBuilder();
			String sep = "";
			for (Label stickyLabel : stickyLabels) {
				sb.append(sep).append(stickyLabel);
				sep = ",";
			}
			macro.addParameter("stickylabels", sb.toString());
		}
		macro.addParameter("header",pageHeadingTemplate);
		macro.addParameter("footer",pageFooterTemplate);
		if (!pageWorkflow || !blogPostWorkflow) {
			// Written only when at least one content type is off. Pages only gives "pages", blog
			// posts only gives "news", and both off gives a null value.
			macro.addParameter("content",pageWorkflow ? "pages" : (blogPostWorkflow? "news" : null));
		}
		if (updateStatus) {
			macro.addParameter("updatestatus",true);
		}
		if (!active){
			macro.addParameter("disabled",true);
		}
		if (adhoc){
			macro.addParameter("adhoc",true);
		}
		if (hideStatus>0){
			macro.addParameter("hidestatus", hideStatus == HIDE_STATUS ? "true" : "readonly");
		}
		if (hideStates) {
			macro.addParameter("hideStates",true);
		}
		if (StringUtils.isNotBlank(tip)) {
			macro.addParameter("tip",tip.replaceAll("\\|", "!")); // replaces every | with !
		}
		if(tasksMode!=TasksMode.DEFAULT){
			// Any non-default mode is written, with STRICT as true and every other mode as false.
			macro.addParameter("stricttasks",tasksMode==TasksMode.STRICT);
		}
		if(!displayProgressTracker){
			macro.addParameter("progresstracker",false);
		}
		if(StringUtils.isNotBlank(description)){
			macro.addMacro(
				new SerializableMacro("description",true)
				.setBody(description)
			);
		}
		if(createInstructions!=null){
			macro.addMacro(
					new SerializableMacro("workflow-instructions",true)
						.setBody(createInstructions.getBody())
						.addParameter("style", createInstructions.getStyle())
						.addParameter("title", createInstructions.getTitle())
			);
		}
		for(WorkflowElement element:orderedElementList) {
			if(element instanceof Macroable) {
				macro.addMacro(((Macroable)element).toMacro(this.hasFinalState()));
			}
		}
		if (this.pageReadConfirmation) {
			macro.addParameter(WorkflowParameters.PARAM_PAGE_READ_CONFIRMATION, true);
		}
		return macro;
	}

	/**
	 * Relies on statesContainer being non-null; both constructors create it, through
	 * registerElements in the parameterized one.
	 */
	public boolean hasFinalState() {
		return this.getStatesContainer().getFinalState() != null;
	}

	@Override
	public String toString() {
		return name;
	}

	public boolean isHideStates() {
		return hideStates;
	}

	public boolean isLegacy() {
		return !approvals.isEmpty();
	}

	@Override
	public List<WorkflowParameter> getWorkflowParameters() {
		return workflowParameters;
	}

	public void setWorkflowParameters(List<WorkflowParameter> workflowParameters) {
		this.workflowParameters = workflowParameters;
	}

	public void setHideStates(boolean hideStates) {
		this.hideStates = hideStates;
	}

	public String getContainerSpaceKey() {
		return containerSpaceKey;
	}

	public void setContainerSpaceKey(String containerSpaceKey) {
		this.containerSpaceKey = containerSpaceKey;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public WorkflowPageHeader getWorkflowPagePageHeader() {
		return workflowPagePageHeader;
	}

	private void setWorkflowPagePageHeader(WorkflowPageHeader workflowPagePageHeader) {
		this.workflowPagePageHeader = workflowPagePageHeader;
	}

	public TasksMode getTasksMode() {
		return tasksMode;
	}

	public void setTasksMode(TasksMode tasksMode) {
		this.tasksMode = tasksMode;
	}

	public WorkflowPageFooter getWorkflowPagePageFooter() {
		return workflowPagePageFooter;
	}

	private void setWorkflowPagePageFooter(WorkflowPageFooter workflowPagePageFooter) {
		this.workflowPagePageFooter = workflowPagePageFooter;
	}

	public boolean isDisplayProgressTracker() {
		return displayProgressTracker;
	}

	public void setDisplayProgressTracker(boolean displayProgressTracker) {
		this.displayProgressTracker = displayProgressTracker;
	}

	public String getBlueprintKey() {
		return blueprintKey;
	}

	public void setBlueprintKey(String blueprintKey) {
		this.blueprintKey = blueprintKey;
	}

	public String getRenderedDescription() {
		return renderedDescription;
	}

	public void setRenderedDescription(String renderedDescription) {
		this.renderedDescription = renderedDescription;
	}

	public boolean isUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(boolean updateStatus) {
		this.updateStatus = updateStatus;
	}

	public WorkflowType getType() {
		return type;
	}

	public void setType(WorkflowType type) {
		this.type = type;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public void setLabels(List<Label> labels) {
		this.labels = labels;
	}
	
	@Override
	public boolean isInvertLabels() {
		return invertLabels;
	}

	public void setInvertLabels(boolean invertLabels) {
		this.invertLabels = invertLabels;
	}

	public List<Label> getLabels() {
		return labels;
	}
	
	public WorkflowParameters getParameters() {
		return parameters;
	}
	
	public boolean isPageReadConfirmation() {
		return pageReadConfirmation;
	}

	public void setPageReadConfirmation(boolean pageReadConfirmation) {
		this.pageReadConfirmation = pageReadConfirmation;
	}

	/**
	 * Recognizes the shape of a default-constructed workflow that has been turned into a page task
	 * list. It needs the default name, hidden states, no progress tracker, and exactly one state
	 * named "Tasks" that is taskable.
	 */
	public boolean isPageTask() {
		return name.equals("New Workflow") && hideStates && !displayProgressTracker
				&& getStateNames().size() == 1 && getStateNames().get(0).equals("Tasks")
				&& getStatesContainer().getState("Tasks").isTaskable();
	}
}
