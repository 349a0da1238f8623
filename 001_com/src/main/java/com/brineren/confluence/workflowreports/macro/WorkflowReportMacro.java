/*
 * Renders a Confluence workflow report macro as a dashboard, tasks, stats, states or approvals
 * report. execute first builds the inner Parameters object, which turns the raw macro parameters
 * and render context into a WorkflowReportOptions. It then merges query-string values from the
 * current request, asks WorkflowReportManager for a paginated report, sets the report URL and
 * picks a Velocity template from the report type. Parameters is a non-static inner class, so it
 * uses the outer macro's injected managers and i18n bean. These collaborators come through the
 * setters, and afterPropertiesSet only fills in the renderer configuration when it was not
 * injected.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.ConfluenceRendererConfiguration;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflow.stats.TrackedPluginsEnum;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.confluence.workflowreports.model.TasksReportFilter;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportSortEnum;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implementation for Workflows Report Macro
 * 
 */
public class WorkflowReportMacro extends NoBodyBaseMacro implements InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(WorkflowReportMacro.class);

    /**
     * Each array lists the accepted alternative names for one macro parameter and is passed whole
     * to the MacroParameters lookups.
     */
    private static final String[] SPACEKEY_PARAM = new String[] {"space", "spacekey", "spaces", "spacekeys"};
    private static final String[] MAXENTRIES_PARAM = new String[] {"entries", "max", "maxentries"};
    private static final String[] STATE_PARAM = new String[] {"state", "states"};
    private static final String[] APPROVAL_PARAM = new String[] {"approval", "approvalname"};
    private static final String STATES_TEMPLATE = "/templates/reports/states-report.vm";
    private static final String DASHBOARD_TEMPLATE = "/templates/reports/dashboard-report.vm";
    private static final String TASKS_TEMPLATE = "/templates/reports/tasks-report.vm";
    private static final String APPROVALS_TEMPLATE = "/templates/reports/approvals-report.vm";
    private static final String STATS_TEMPLATE = "/templates/reports/stats-report.vm";
    private static final String[] FILTER_PARAM = new String[] {"filter", "filters"};
	private static final String TYPE_PARAM = "type";
	private static final String SORT_PARAM = "sort";
    private static final String ORDER_PARAM = "order";
	private static final String PARENT_PARAM = "parent";
	private static final String USER_PARAM = "user";
	private static final String APPROVER_PARAM = "approver";
	private static final String[] ASSIGNEE_PARAM = new String[] {"assigned", "assignee"};
	private static final String[] HIDEHDEADER_PARAM = new String[] {"hideheader", "hideHeader", "hide"};

    private WorkflowReportManager workflowReportManager;
	private WorkflowContainerManager workflowContainerManager;
	private LinkedTemplateManager linkedTemplateManager;
	@ComponentImport
    private PageManager pageManager;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private RendererConfiguration rendererConfiguration;
    @ComponentImport
    private PluginAccessor pluginAccessor;
    private ComalaI18nBean comalaI18nBean;
    private static final String[] LABELS_PARAM = new String[] {"label", "labels"};

	public void afterPropertiesSet() throws Exception {
        // Look the component up if it was not injected.
        if (rendererConfiguration == null) {
            rendererConfiguration = ComponentLocator.getComponent(ConfluenceRendererConfiguration.class);
            if (rendererConfiguration == null) {
                // Second fallback: a lookup by bean name when the SAL component locator returns
                // null.
                rendererConfiguration = (ConfluenceRendererConfiguration) ContainerManager.getComponent("rendererConfiguration");
            }
        }
    }

	@Override
	public String execute(Map parameters, RenderContext renderContext) throws MacroException {
	    Parameters params;
	    try {
	        // The constructor throws MacroException for a missing space key, an invalid label, an
	        // unknown parent page or a bad @-user value. The exception message becomes the body of
	        // the error box.
	        params = new Parameters(parameters, renderContext);
	    } catch (MacroException me) {
	        return renderErrorMessage(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".workflowreport.error.params.heading"), me.getMessage());
        }

        HttpServletRequest request = ServletActionContext.getRequest();
        // With no current request an empty map is used, so addRequestOptions finds no query values
        // and changes nothing.
        Map<String, String[]> reqParams = request == null ? new HashMap<>() : request.getParameterMap();

		WorkflowReportOptions options = params.getOptions();

		if (options.isPageReport()) {
            // Page reports are not supported by this macro.
            throw new MacroException("ERROR type=page not supported");
		}

		// Parameters already fell back to the logged-in user for dashboards, so a blank name here
		// means an anonymous viewer.
		if (options.isDashboardReport() && !StringUtils.isNotBlank(options.getUserName())) {
            if (log.isDebugEnabled()) {
                log.debug("Workflow report macro: anonymous user rendering dashboard report");
            }

			return "";
		}

		// This runs after Parameters, so for tasks reports a query-string assignee replaces the
		// one from the macro parameters.
		addRequestOptions(options, reqParams);
		
		// The page size is maxEntries, which Parameters has already capped at MAX_ALLOWED_ENTRIES.
		WorkflowReport report = workflowReportManager.createReport(options, new PaginationSupport<>(options.getMaxEntries()));

        // On a page, the URL is the web app context path plus the page path, unless the page sits
        // in the RefinedWiki layout space. Otherwise the request URI is used. With neither, no URL
        // is set.
        if (params.page != null && !hasRefinedPluginAndSpace(params)) {
            report.setUrl(rendererConfiguration.getWebAppContextPath() + params.page.getUrlPath());
        } else if (Objects.nonNull(request)){
            report.setUrl(request.getRequestURI());
        }

		// The first matching report flag wins. A report that is not a dashboard, tasks or stats
		// report uses the states template when it carries state names, and the approvals template
		// otherwise.
		if (options.isDashboardReport()) {
		    return renderReport(report, DASHBOARD_TEMPLATE);
        } else if (options.isTasksReport()){
		    return renderReport(report, TASKS_TEMPLATE);
		}
        else if (options.isStatsReport()) {
		    return renderReport(report, STATS_TEMPLATE);
        }
        else if (report.getStatesNames() != null) {
            return renderReport(report, STATES_TEMPLATE);
        } else {
            return renderReport(report, APPROVALS_TEMPLATE);
        }
	}

	/**
	 * True only when the RefinedWiki theme plugin is enabled and the current page's space key is
	 * exactly "rwlayoutkey".
	 */
	private boolean hasRefinedPluginAndSpace(Parameters params){
        return pluginAccessor.isPluginEnabled(TrackedPluginsEnum.REFINEDWIKI_THEME.getKey()) && (params.page != null && params.page.getSpaceKey().equals("rwlayoutkey"));
    }

    /**
     * Only the message is passed through escapeHtml4, so a message such as a<b shows literally.
     * The header is inserted as given.
     */
    protected String renderErrorMessage(String header, String message)
    {
        return "<div class=\"aui-message aui-message-error\">\n" + 
               "    <p class=\"title\">\n" + 
               "        <strong>" + header + "</strong>\n" + 
               "    </p>\n" + 
               "    <p>" + StringEscapeUtils.escapeHtml4(message) + "</p>\n" + 
               "</div>\n";
    }

	/**
	 * Names of request query parameters that addRequestOptions reads for tasks reports.
	 */
	private static enum QUERY_PARAMS {
		TASKS_FILTER_QUERY_PARAM("taskFilter"),
		ASSIGNEE_FILTER_QUERY_PARAM("assignee");
	
		private final String name;
	
		private QUERY_PARAMS(String name) {
			this.name = name;
		}
	
		private String getName() {
			return name;
		}
	}

    /**
     * Only tasks reports are affected, and only the first value of each query parameter is used. A
     * missing taskFilter is parsed as "", and an unparsable value falls back to
     * TasksReportFilter.getDefault().
     */
    private void addRequestOptions(WorkflowReportOptions options, Map<String, String[]> reqParams){
		if(options.isTasksReport()){
			String[] taskFilterType = reqParams.get(QUERY_PARAMS.TASKS_FILTER_QUERY_PARAM.getName());
			TasksReportFilter filter = TasksReportFilter.parse(taskFilterType == null ? "" : taskFilterType[0]);
			options.setTasksFilter(filter == null ? TasksReportFilter.getDefault() : filter);
			
			String[] assignee = reqParams.get(QUERY_PARAMS.ASSIGNEE_FILTER_QUERY_PARAM.getName());
			if(null != assignee){
				options.setAssignee(assignee[0]);
			}
		}
    }

    /**
     * Dashboards get a showPagination flag unless the URL contains getDashboardLine.action. For
     * example, a page URL gets pagination, while a dashboard fetched through that action does not.
     */
    private String renderReport(WorkflowReport workflowReport, String template) throws MacroException {
        Map<String, Object> context = new HashMap<>();
        context.put("workflowReport", workflowReport);
        if (template.equals(DASHBOARD_TEMPLATE) && !workflowReport.getUrl().contains("getDashboardLine.action")) {
            context.put("showPagination", true);
        }
        return renderTemplate(context, template);
    }

    /**
     * Builds the report options in a fixed order. The page is resolved first because it supplies
     * the default space key. The options object must exist before the type flags are set. State
     * names, filters, the parent and labels are applied after the type is known, and the parent
     * lookup reads the space key from options.
     */
    private class Parameters extends MacroParameters {

        private final AbstractPage page;
		private final WorkflowReportOptions options;

		public Parameters(Map<?, ?> parameters, RenderContext renderContext) throws MacroException {
			super(parameters, renderContext);
			// A page is known only when rendering inside a PageContext with a page. The latest
			// version is used so that its space key and URL refer to the current page.
			if (renderContext instanceof PageContext && getAbstractPage() != null)
                page = getAbstractPage().getLatestVersion();
			else
				page = null;
			String type = get(TYPE_PARAM);
			boolean dashboard = "dashboard".equalsIgnoreCase(type);

            String stateName = get(STATE_PARAM);
            String approvalName = get(APPROVAL_PARAM);

			String spaceKey = this.get(SPACEKEY_PARAM);
			
			// A missing space key defaults to the current page's space, except for dashboards,
			// which stay without a space unless one is given.
			if (!StringUtils.isNotBlank(spaceKey) && !dashboard) {               
                if (page != null) {
                    spaceKey = page.getSpaceKey();
                }
            }

			String userName = this.getUserParam("user");
			 // cap the number of entries per page
            int maxEntries = getInt(MAXENTRIES_PARAM, WorkflowReportManager.DEFAULT_ENTRIES);
            // Values above MAX_ALLOWED_ENTRIES are lowered to it; smaller values, including zero
            // or negatives, pass unchanged.
            if (maxEntries > WorkflowReportManager.MAX_ALLOWED_ENTRIES) {
                maxEntries = WorkflowReportManager.MAX_ALLOWED_ENTRIES;
            }

            // The requested space key and the page's own space key are passed separately. Sorting
            // is read from the raw parameter map, not through the alias lookups.
            options = new WorkflowReportOptions(spaceKey, page != null ? page.getSpaceKey() : null, getSort(parameters), maxEntries);

			// A space key is required unless the report is a dashboard or names a state or an
			// approval.
			if (options.getSpaceKey() == null && !dashboard && !StringUtils.isNotBlank(stateName) && !StringUtils.isNotBlank(approvalName)) {
				throw new MacroException(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".workflowreport.error.params.noSpaceKey"));
			}

			// A state parameter takes precedence over an approval parameter. An approval sets its
			// own filter, which defaults to "pending", and marks the report as an approvals
			// report.
			if(StringUtils.isNotBlank(stateName)) {
                options.setStateNames(stateName);
            }
			else if (StringUtils.isNotBlank(approvalName)) {
				String filter = get(FILTER_PARAM, "pending");
				options.setApprovalFilter(filter, approvalName);
				options.setApprovalsReport(true);
			}
			
			// Type values are compared case-insensitively and set exactly one flag here. A missing
			// or unknown type becomes a states report, even if the approval branch above already
			// set the approvals flag.
			if ("states".equalsIgnoreCase(type)) {
				options.setStatesReport(true);
			}
			else if ("approvals".equalsIgnoreCase(type)) {
				options.setApprovalsReport(true);
			}
			else if ("page".equalsIgnoreCase(type)) {
			    options.setPageReport(true);
            }
			else if ("stats".equalsIgnoreCase(type)) {
			    options.setStatsReport(true);
            }
			else if ("tasks".equalsIgnoreCase(type)) {
				options.setTasksReport(true);
			}
			else if (dashboard) {
				options.setDashboardReport(true);
			}
            else {
				// Default: space report (with states)
				options.setStatesReport(true);
			}

			// For dashboards without a user parameter, the logged-in user is used. execute renders
			// nothing if this is still blank.
			if (options.isDashboardReport() && !StringUtils.isNotBlank(userName)) {
				userName = AuthenticatedUserThreadLocal.getUsername();
			}

			// Stats reports take their state names from every workflow in the space. This runs
			// after the state parameter has been applied.
			if (options.isStatsReport()) {
			    setStates();
            }

			// The generic filter parameter is read only for states reports; approvals received
			// their filter earlier.
			if (options.isStatesReport()) {
				String filter = get(FILTER_PARAM);
				options.setFilters(filter);
			}
            
			options.setParentId(getParentParam());
			options.setUserName(userName);
			options.setApproverName(this.getUserParam(APPROVER_PARAM));
			// For tasks reports, addRequestOptions may later replace this value with the
			// query-string assignee.
			options.setAssignee(this.getUserParam(ASSIGNEE_PARAM));
			options.setHideHeader(this.getFlag(HIDEHDEADER_PARAM, false));
        	setLabels();
		}

        /**
         * Gathers the space's production workflows and linked templates, casting each template to
         * Workflow, then joins their distinct state names with commas in first-seen order.
         * Workflows without a states container are skipped. Example: states [Draft, Review] and
         * [Review, Published] give "Draft,Review,Published".
         */
        private void setStates() {
            String spaceKey = options.getSpaceKey();

            List<Workflow> workflows = workflowContainerManager.getAllProductionWorkflows(spaceKey);
            List<com.brineren.workflow.model.Workflow> linkedWorkflows = linkedTemplateManager.getLinkedTemplates(spaceKey);
            for (com.brineren.workflow.model.Workflow workflow : linkedWorkflows) {
                workflows.add((Workflow)workflow);
            }

            Set<String> stateNamesSet = new HashSet<>();
            StringBuilder sb = new StringBuilder();
            // The separator is empty before the first name and a comma afterwards, so the string
            // has no leading or trailing comma.
            String separator = "";
            for (Workflow workflow : workflows) {
                if (workflow.getStatesContainer() != null) {
                    for (State state : workflow.getStatesContainer().getStates()) {
                        if (!stateNamesSet.contains(state.getName())) {
                            stateNamesSet.add(state.getName());
                            sb.append(separator).append(state.getName());
                            separator = ",";
                        }
                    }
                }
            }
            this.options.setStateNames(sb.toString());
        }

        /**
         * No labels parameter leaves the options untouched. A leading "&" is removed before
         * splitting and marks that every label must be present. Each label must parse with
         * LabelParser, otherwise a MacroException is thrown with the label HTML-encoded.
         */
        private void setLabels() throws MacroException {
			String labelNames = get(LABELS_PARAM);
			if(labelNames == null){
				return;
			}
			if (labelNames.startsWith("&")) {
                options.setMustHaveAllLabels(true);
                labelNames = labelNames.substring(1);
            }
			
            String[] labels = MiscUtils.splitAndTrim(labelNames);
            for (String label : labels) {
                ParsedLabelName parsedLabel = LabelParser.parse(label);
                if (parsedLabel == null) {
                	throw new MacroException(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".workflowreport.error.params.invalidLabel", new String[]{HtmlUtil.htmlEncode(label)}));
                }
                options.addLabel(parsedLabel.toLabel());
            }
            
        }

        private String getParentParam() throws MacroException {
            String parent = this.get(PARENT_PARAM);
            if (parent == null) {
                return null;
            }
            if (parent.toLowerCase().startsWith("@self")) {
            	return this.getPage().getIdAsString();
            }
            Page parentPage = pageManager.getPage(this.options.getSpaceKey(), parent);
            if (parentPage != null)
            	return parentPage.getIdAsString();
            throw new MacroException(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".workflowreport.error.params.invalidPageName", new String[]{HtmlUtil.htmlEncode(parent)}));
        }
        
        /**
         * Reads the raw parameter map, so only the exact names type, sort and order count. An
         * order value of "descending" gives descending, any other value gives ascending; no order
         * gives descending. "duedate"
         * maps to a different field for tasks and for states, and a missing type counts as states.
         */
        private WorkflowReportSortEnum getSort(Map parameters) throws MacroException {
        	// Here the type value is compared case-sensitively, so "Tasks" does not get the tasks
        	// due-date mapping. A missing type counts as "states".
        	String reportType = parameters.containsKey(TYPE_PARAM) ? parameters.get(TYPE_PARAM).toString() : "states";
        	
            String sort = parameters.containsKey(SORT_PARAM) ? parameters.get(SORT_PARAM).toString() : WorkflowReportSortEnum.MODIFIED_DESCENDING.getField();        
            String order = parameters.containsKey(ORDER_PARAM) && !"descending".equalsIgnoreCase(String.valueOf(parameters.get(ORDER_PARAM)).trim()) ? "ascending" : "descending";
            
            if (StringUtils.isNotBlank(sort)) {
                // Example: type=tasks with sort=duedate becomes earliestTaskDueDate, and
                // type=states becomes nextexpiration. Any other type keeps "duedate". "pagestate"
                // becomes "pagestateName" for every type.
                if (sort.equals("pagestate")) {
                    sort = "pagestateName";
                }
                else if ("tasks".equals(reportType) && sort.equals("duedate")) {
        			sort = "earliestTaskDueDate";
                }
                else if ("states".equals(reportType) && sort.equals("duedate")) {
    				sort = "nextexpiration";
                }
            }
            
            return WorkflowReportSortEnum.makeSort(sort, order);
        }

        /**
         * One overload takes a single parameter name and the other an alias array; both resolve
         * the value through getResolvedUser.
         */
        private String getUserParam(String paramName) throws MacroException {
        	return getResolvedUser(this.get(paramName));
        }

        private String getUserParam(String[] paramName) throws MacroException {
        	return getResolvedUser(this.get(paramName));
        }

        private String getResolvedUser(String user) throws MacroException {
            if (user == null) {
                return null;
            } else if (user.startsWith("@")) {
                if (user.toLowerCase().contains("self")){
                    return AuthenticatedUserThreadLocal.getUsername();
                } else {
                    throw new MacroException(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".workflowreport.error.params.userName", new String[]{HtmlUtil.htmlEncode(user)}));
                }
            } else {
                return user.trim();
            }
        }

        public WorkflowReportOptions getOptions() {
            return options;
        }

    }

	/**
	 * A value set here is kept, and afterPropertiesSet skips its own lookup.
	 */
	public void setRendererConfiguration(RendererConfiguration rendererConfiguration) {
        this.rendererConfiguration = rendererConfiguration;
    }

	public void setWorkflowReportManager(WorkflowReportManager workflowReportManager) {
        this.workflowReportManager = workflowReportManager;
    }

    public void setWorkflowContainerManager(WorkflowContainerManager workflowContainerManager) {
        this.workflowContainerManager = workflowContainerManager;
    }

    public void setLinkedTemplateManager(LinkedTemplateManager linkedTemplateManager){
		this.linkedTemplateManager = linkedTemplateManager;
	}

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

	public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Every parameter error message in this class is looked up through this bean, so it must be
     * set before execute runs.
     */
    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }
}
