/*
 * Collects a workflow macro's settings into one value object: labels, spaces, header and footer
 * templates, content types, status display, task mode, tip and several flags. The first
 * constructor parses a macro parameter map and checks each space key against the SpaceManager,
 * rejecting unknown ones. The second builds a minimal instance from explicit values with no
 * parameter map. Other code reads the result through getters, and setDescription is the only
 * setter.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.workflow.model.TasksMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowParameters extends MacroParameters {

	private static final String PARAM_WORKFLOW_NAME = "name";
	public static final String[] PARAM_WORKFLOW_LABEL = {"label", "labels"};
	public static final String PARAM_WORKFLOW_LABEL_INVERT = "invertlabel";
	private static final String[] PARAM_WORKFLOW_SPACE = {"space", "spaces"};
	private static final String PARAM_WORKFLOW_CSS = "css";
	private static final String PARAM_WORKFLOW_STICKY_LABELS = "stickylabels";
	private static final String PARAM_WORKFLOW_ADMINS = "adminusers";
	private static final String PARAM_WORKFLOW_INITMACRO = "initmacro";

	private static final String[] PARAM_HEADER = {"header", "headertemplate"};
	private static final String[] PARAM_FOOTER = {"footer", "footertemplate"};
	private static final String PARAM_WORKFLOW_HIDESTATUS = "hidestatus";
	public static final String PARAM_DISPLAY_PROGRESS_TRACKER = "progresstracker";

	private static final String PARAM_CONTENTTYPE = "content";
	private static final String PARAM_DISABLED = "disabled";
	private static final String PARAM_ADHOC = "adhoc";
	private static final String[] PARAM_HIDESTATES = {"hidestates", "hideStates"};
	private static final String[] PARAM_KEY = {"key"};
	private static final String[] PARAM_TIP = {"tip"};
	private static final String[] PARAM_TASKMODE = {"strict", "stricttasks"};
	private static final String[] PARAM_BLUEPRINTKEY = {"blueprint", "blueprintkey", "blueprintKey"};
	private static final String[] PARAM_UPDATESTATUS = {"updatestatus", "updateStatus"};
    public static final String[] PARAM_PAGE_READ_CONFIRMATION = {"isPageReadConfirmation"};

	/**
	 * Filled by the constructors: the first adds one parsed label per entry of the label
	 * parameter, and the second adds exactly the one label it is given.
	 */
	private List<Label> labels = new ArrayList<>();
	private boolean invertLabels;
	/**
	 * Both constructors sort this array, so readers always see the keys in natural string order.
	 */
	private String[] spaces;
	private String pageHeaderTemplate;
	private String pageFooterTemplate;
	/**
	 * When built from parameters, this holds one of Workflow's SHOW_STATUS, HIDE_STATUS or
	 * READ_ONLY codes; the second constructor leaves it at the int default.
	 */
	private int hidestatus;
	private String name;
	private String description;
	private String adminUsers;
	private String initMacro;
	private String stickyLabels;
	private String workflowCss;
	private String key;
	private String blueprintKey;
	private String tip;
	private boolean updateStatus;

	private boolean pageWorkflows;
	private boolean blogPostWorkflow;
	private boolean active;
	private boolean adhoc;
	private boolean hideStates;
	private boolean displayProgressTracker;
	private boolean pageReadConfirmation;
	private TasksMode tasksMode;

	/**
	 * Set only by the second constructor; while it is null, getAbstractPage falls back to the page
	 * from the render context.
	 */
	private AbstractPage page;

	public WorkflowParameters(Map parameters, RenderContext renderContext, SpaceManager spaceManager) throws MacroException {
		super(parameters, renderContext);

		String includeLabelsString = get(PARAM_WORKFLOW_LABEL);
		String[] includes = MiscUtils.splitAndTrim(includeLabelsString);
		for (String include : includes) {
			labels.add(AbstractConditionalMacro.parseLabel(include));
		}

		invertLabels = getFlagWithDefault(PARAM_WORKFLOW_LABEL_INVERT, false);
		// With no space parameter, the workflow applies to the space of the current page's latest
		// version. Page is still null at this point, so the lookup goes through the render
		// context.
		String spacesList = get(PARAM_WORKFLOW_SPACE, getAbstractPage().getLatestVersion().getSpaceKey());
		spaces = MiscUtils.splitAndTrim(spacesList);

		// Validation runs before sorting; a single unknown key aborts construction with a
		// MacroException naming that key.
		checkSpaces(spaceManager, spaces);

		pageHeaderTemplate = get(PARAM_HEADER);
		pageFooterTemplate = get(PARAM_FOOTER);
		// Content types match by substring of the lower-cased value, so the default "pages,news"
		// enables both kinds, while "Blog" enables only blog posts.
		String contentType = get(PARAM_CONTENTTYPE, "pages,news").toLowerCase();
		pageWorkflows = contentType.contains("page") || contentType.contains("pages");
		blogPostWorkflow = contentType.contains("news") || contentType.contains("blog");

		hidestatus = handleHideStatusParam(get(PARAM_WORKFLOW_HIDESTATUS));
		name = get(PARAM_WORKFLOW_NAME);
		adminUsers = get(PARAM_WORKFLOW_ADMINS);
		initMacro = get(PARAM_WORKFLOW_INITMACRO);
		stickyLabels = get(PARAM_WORKFLOW_STICKY_LABELS);
		workflowCss = get(PARAM_WORKFLOW_CSS);

		// Workflows are active unless the "disabled" flag is set.
		active = !getFlag(PARAM_DISABLED);

		active = !getFlag(PARAM_DISABLED);

		key = get(PARAM_KEY);
		blueprintKey = get(PARAM_BLUEPRINTKEY);
		updateStatus = getFlagWithDefault(PARAM_UPDATESTATUS, false);
		adhoc = getFlagWithDefault(PARAM_ADHOC, false);
		hideStates = getFlagWithDefault(PARAM_HIDESTATES, false);
		displayProgressTracker = getFlagWithDefault(PARAM_DISPLAY_PROGRESS_TRACKER, true);

		// With true passed as the default, an absent "strict"/"stricttasks" flag gives STRICT; if
		// reading the flag throws a MacroException, DEFAULT is used instead.
		try {
			if (getFlag(PARAM_TASKMODE, true)) {
				tasksMode = TasksMode.STRICT;
			} else {
				tasksMode = TasksMode.LENIENT;
			}
		} catch (MacroException e) {
			tasksMode = TasksMode.DEFAULT;
		}

		tip = get(PARAM_TIP);
		// Each "!" in the tip becomes "|", so "a!b" gives "a|b"; null or blank tips are left
		// unchanged.
		if (StringUtils.isNotBlank(tip)) {
			tip = tip.replaceAll("!", "|");
		}
		// The description comes from the render context via DescriptionMacro, not from a macro
		// parameter.
		description = DescriptionMacro.getDescription(renderContext);

		pageReadConfirmation = getFlagWithDefault(PARAM_PAGE_READ_CONFIRMATION, false);

		// Sorting comes last, so checkSpaces has already reported keys in the order they were
		// given.
		Arrays.sort(spaces);
	}

	public WorkflowParameters(String name, AbstractPage page, Label label, String spaces,
							  boolean pageWorkflows, boolean blogPostWorkflow) throws MacroException {
		// No parameter map or render context exists here. Fields not set below keep Java defaults:
		// null strings, false flags and a null tasksMode.
		super(null, null);

		labels.add(label);
		this.spaces = MiscUtils.splitAndTrim(spaces);
		Arrays.sort(this.spaces);
        this.pageWorkflows = pageWorkflows;
		this.blogPostWorkflow = blogPostWorkflow;
		this.page = page;
		this.name = name;
		// Instances built this way are always active.
		active = true;
	}

	/**
	 * Matches case-insensitively: "true" gives HIDE_STATUS and "readonly" gives READ_ONLY, while
	 * "false", null or any other value such as "yes" gives SHOW_STATUS.
	 */
	private int handleHideStatusParam(String paramValue) {
		int hidestatus = Workflow.SHOW_STATUS;
		if (paramValue != null && paramValue.toLowerCase().matches("true|false|readonly")) {
			if (paramValue.equalsIgnoreCase("true")) {
				hidestatus = Workflow.HIDE_STATUS;
			} else if (paramValue.equalsIgnoreCase("false")) {
				hidestatus = Workflow.SHOW_STATUS;
			} else {
				hidestatus = Workflow.READ_ONLY;
			}
		}
		return hidestatus;
	}

	/**
	 * Fails on the first key for which the SpaceManager returns no space.
	 */
	private void checkSpaces(SpaceManager spaceManager, String[] keys) throws MacroException {
		for (String key : keys) {
			if (spaceManager.getSpace(key) == null) {
				throw new MacroException("Invalid space key " + key);
			}
		}
	}


	public String[] getSpaces() {
		return spaces;
	}

	public String getPageHeaderTemplate() {
		return pageHeaderTemplate;
	}

	public String getPageFooterTemplate() {
		return pageFooterTemplate;
	}

	public boolean isBlogPostWorkflow() {
		return blogPostWorkflow;
	}

	public boolean isPageWorkflows() {
		return pageWorkflows;
	}

	public int getHidestatus() {
		return hidestatus;
	}

	public String getName() {
		return name;
	}

	public String getAdminUsers() {
		return adminUsers;
	}

	public String getInitMacro() {
		return initMacro;
	}

	public String getStickyLabels() {
		return stickyLabels;
	}

	public String getWorkflowCss() {
		return workflowCss;
	}

	public String getDescription() {
		return description;
	}

	public boolean isAdhoc() {
		return adhoc;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public AbstractPage getAbstractPage() throws MacroException {
		if (page == null) {
			return super.getAbstractPage();
		} else {
			return page;
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean isHideStates() {
		return hideStates;
	}

	public String getKey() {
		return key;
	}

	public String getTip() {
		return tip;
	}

	public TasksMode getTasksMode() {
		return tasksMode;
	}

	public boolean isDisplayProgressTracker() {
		return displayProgressTracker;
	}

	public String getBlueprintKey() {
		return blueprintKey;
	}

	public boolean isUpdateStatus() {
		return updateStatus;
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect this object.
	 */
	public List<Label> getLabels() {
		return labels;
	}

	public boolean isInvertLabels() {
		return invertLabels;
	}

    public boolean isPageReadConfirmation() {
        return pageReadConfirmation;
    }
}
