/*
 * Answers which workflows apply to a page or space, and whether any exist, by drawing on three
 * sources: templates linked to a space, the space's production workflows, and a page's own ad hoc
 * workflow. For a page, getWorkflows(page, event) merges these in a fixed order and wraps them
 * with a value store in a PageWorkflows, then checks the license and sets the strict-tasks flag.
 * Space-level queries combine the same sources without a value store, and blueprint workflows come
 * from enabled plug-in modules. Four collaborators are fetched from the Spring context in
 * afterPropertiesSet, so methods that use them depend on that having run first.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.descriptors.WorkflowModuleDescriptor;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.TriggerEvents;
import com.brineren.confluence.workflow.service.WorkflowSearchService;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.template.LinkedTemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowAccessor implements WorkflowAccessor, ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowAccessor.class);

    /**
     * Spring sets this through setApplicationContext before afterPropertiesSet runs, and it is
     * used only there to look up the four lazily resolved managers.
     */
    private ApplicationContext applicationContext;
    private final ValueStoreManager valueStoreManager;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager;
    private final PluginAccessor pluginAccessor;
    private final WikiStyleRenderer wikiStyleRenderer;
    /**
     * These four stay null until afterPropertiesSet fetches them from the application context;
     * they are not passed to the constructor.
     */
    private LinkedTemplateManager linkedTemplateManager;
    private WorkflowContainerManager workflowContainerManager;
    private AdhocWorkflowManager adhocWorkflowManager;
    private WorkflowSearchService workflowSearchService;

    public DefaultWorkflowAccessor(ValueStoreManager valueStoreManager, WorkflowConfigurationManager workflowConfigurationManager, AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager, @ComponentImport PluginAccessor pluginAccessor, @ComponentImport WikiStyleRenderer wikiStyleRenderer) {
        this.valueStoreManager = valueStoreManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.adhocWorkflowsLicenseManager = adhocWorkflowsLicenseManager;
        this.pluginAccessor = pluginAccessor;
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    /**
     * Resolves each manager by type; getBean throws if there is no bean of that type or more than
     * one, so a field is never left null silently.
     */
    public void afterPropertiesSet() throws Exception {
        this.workflowContainerManager = this.applicationContext.getBean(WorkflowContainerManager.class);
        this.adhocWorkflowManager = this.applicationContext.getBean(AdhocWorkflowManager.class);
        this.workflowSearchService = this.applicationContext.getBean(WorkflowSearchService.class);
        this.linkedTemplateManager = this.applicationContext.getBean(LinkedTemplateManager.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Anything that is not an AbstractPage yields false. The check runs on the latest version, so
     * an old version answers for the current one, and an ad hoc page workflow short-circuits the
     * production workflow lookup.
     */
    @Override
    public boolean hasWorkflowsOrApprovals(ContentEntityObject ceo) {
        if (!(ceo instanceof AbstractPage)) {
            return false;
        } else {
            AbstractPage page = (AbstractPage)ceo.getLatestVersion();
            if (this.adhocWorkflowManager.hasWorkflow(page)) {
                return true;
            } else {
                return this.workflowContainerManager.hasProductionWorkflows(page);
            }
        }
    }

    /**
     * With includeTasksWorkflow false, a page is reported as having none whenever its ad hoc
     * workflow hides its states, even if production workflows also apply. With true, it is exactly
     * the one-argument check.
     */
    @Override
    public boolean hasWorkflowsOrApprovals(ContentEntityObject ceo, boolean includeTasksWorkflow) {
        return includeTasksWorkflow ? this.hasWorkflowsOrApprovals(ceo) : this.hasWorkflowsOrApprovals(ceo) && !this.hasHiddenStatesPageWorkflow(ceo);
    }

    @Override
    public boolean hasHiddenStatesPageWorkflow(ContentEntityObject ceo) {
        if (!(ceo instanceof AbstractPage)) {
            return false;
        } else {
            AbstractPage page = (AbstractPage)ceo.getLatestVersion();
            Workflow workflow = null;

            // A WorkflowException while loading the page workflow is treated as having no page
            // workflow, so this returns false rather than throwing.
            try {
                workflow = this.adhocWorkflowManager.getPageWorkflow(page);
            } catch (WorkflowException ignored) {
            }

            return workflow != null && workflow.isHideStates();
        }
    }

    @Override
    public List<Workflow> getAllWorkflowsForSpace(String spaceKey) {
        return this.workflowContainerManager.getAllProductionWorkflows(spaceKey);
    }

    /**
     * Linked templates are filtered by labels only, while space workflows must also be active and
     * are added only when the configuration allows space workflows. Linked templates come first,
     * and neither group is sorted.
     */
    @Override
    public List<Workflow> getActiveSpaceWorkflows(String spaceKey, List<Label> labels) {
        List<Workflow> workflows = new ArrayList<>();
        List<com.brineren.workflow.model.Workflow> linkedTemplates = this.linkedTemplateManager.getLinkedTemplates(spaceKey);

        for (com.brineren.workflow.model.Workflow workflow : linkedTemplates) {
            Workflow w = (Workflow)workflow;
            if (w.isActiveForLabels(labels)) {
                workflows.add((Workflow) workflow);
            }
        }

        if (this.workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(spaceKey)) {
            List<Workflow> spaceWorkflows = this.workflowContainerManager.getAllProductionWorkflows(spaceKey);

            for (Workflow w : spaceWorkflows) {
                if (w.isActive() && w.isActiveForLabels(labels)) {
                    workflows.add(w);
                }
            }
        }

        return workflows;
    }

    /**
     * Logs and swallows WorkflowException, so null here means either no applicable workflows or a
     * failure; callers that must tell these apart use getWorkflows instead.
     */
    @Override
    public PageWorkflows getPageWorkflows(AbstractPage page) {
        try {
            return this.getWorkflows(page, null);
        } catch (WorkflowException e) {
            log.error("", e);
            return null;
        }
    }

    @Override
    public PageWorkflows getWorkflows(AbstractPage page) throws WorkflowException {
        return this.getWorkflows(page, null);
    }

    /**
     * With force, the workflows of an old version are those of its latest version instead of none.
     */
    @Override
    public PageWorkflows getWorkflows(AbstractPage page, boolean force) throws WorkflowException {
        return this.getWorkflows(force && page != null ? page.getLatestVersion() : page, null);
    }

    /**
     * Returns null rather than an empty result in each no-workflow case: no page found from the
     * event, an old version requested without an event, a page with id 0 or in draft status,
     * nothing matched, or no license.
     */
    @Override
    public PageWorkflows getWorkflows(AbstractPage page, ConfluenceEvent event) throws WorkflowException {
        try {
            ValueStore valueStore = null;
            // Without a page, the event must identify it, and the value store is then built from
            // the event and that page.
            if (page == null) {
                page = this.getPageFromEvent(event);
                if (page == null) {
                    return null;
                }

                valueStore = this.valueStoreManager.createValueStore(event, page);
            } else if (event != null) {
                valueStore = this.valueStoreManager.createValueStore(event, page);
            } else if (!page.isLatestVersion()) {
                if (log.isDebugEnabled()) {
                    log.debug("attempted to get workflows on an old version of " + page);
                }

                return null;
            }

            // Pages with id 0 and drafts never get workflows.
            if (page.getId() != 0L && !ContentStatus.DRAFT.getValue().equals(page.getContentStatus())) {
                if (valueStore == null) {
                    valueStore = this.valueStoreManager.createValueStore(page);
                }

                // The triggering event's label, if any, is counted as if it were on the page when
                // matching linked templates, and is also passed to the cached space workflow
                // lookup.
                Label triggerLabel = TriggerEvents.getLabel(event);
                List<Workflow> matchingWorkflows = new ArrayList<>();
                List<com.brineren.workflow.model.Workflow> unorderedLinkedTemplates = this.linkedTemplateManager.getLinkedTemplates(page.getSpaceKey());
                // Sorted by name ignoring case, so "beta", "Alpha", "Gamma" becomes "Alpha",
                // "beta", "Gamma", whatever order the manager returns them in.
                List<com.brineren.workflow.model.Workflow> linkedTemplates = unorderedLinkedTemplates.stream().sorted(Comparator.comparing(com.brineren.workflow.model.Workflow::getName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());

                for (com.brineren.workflow.model.Workflow workflow : linkedTemplates) {
                    Workflow w = (Workflow)workflow;
                    List<Label> labels = page.getLabels();
                    if (triggerLabel != null) {
                        labels.add(triggerLabel);
                    }

                    // A linked template must match both the page itself and its labels.
                    if (((Workflow) workflow).isActiveForAbstractPage(page) && w.isActiveForLabels(labels)) {
                        matchingWorkflows.add((Workflow) workflow);
                    }
                }

                // Space workflows are appended after all linked templates, each group in its own
                // name order, so the result is not one merged sort.
                if (this.workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(page.getSpaceKey())) {
                    List<Workflow> unorderedSpaceTemplates = this.workflowContainerManager.getCachedProductionWorkflows(page, triggerLabel);
                    List<Workflow> spaceTemplates = unorderedSpaceTemplates.stream().sorted(Comparator.comparing(Workflow::getName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
                    matchingWorkflows.addAll(spaceTemplates);
                }

                // The page's own workflow is only used when no template workflow applies
                boolean pageWorkflow = false;
                // getPageWorkflow may throw WorkflowException here, and the outer handler rethrows
                // it unchanged.
                if (this.workflowConfigurationManager.getConfiguration().isPageApprovalsAllowed(page) && matchingWorkflows.isEmpty()) {
                    Workflow pw = this.adhocWorkflowManager.getPageWorkflow(page);
                    if (pw != null) {
                        pageWorkflow = true;
                        matchingWorkflows.add(pw);
                    }
                }

                // The pageWorkflow flag records that the single entry is the ad hoc page workflow
                // rather than a template.
                PageWorkflows pageWorkflows = new PageWorkflows(valueStore, matchingWorkflows, pageWorkflow);
                if (pageWorkflows.isEmpty()) {
                    pageWorkflows = null;
                } else {
                    // The license is checked only when something matched, so an unlicensed
                    // instance returns null silently for pages without workflows and logs a
                    // warning only for pages that have some.
                    if (!this.hasLicense()) {
                        return null;
                    }

                    this.setTasksMode(pageWorkflows);
                }

                if (log.isDebugEnabled()) {
                    log.debug(page + " returning active workflows: " + pageWorkflows);
                }

                return pageWorkflows;
            } else {
                return null;
            }
        } catch (WorkflowException e) {
            // WorkflowExceptions pass through as they are; any other exception is logged and
            // rewrapped with only its message, so its stack trace survives only in the log.
            throw e;
        } catch (Exception e) {
            log.error("", e);
            throw new WorkflowException(e.getMessage());
        }
    }

    private AbstractPage getPageFromEvent(ConfluenceEvent event) {
        return TriggerEvents.getPage(event);
    }

    /**
     * The first workflow in result order whose tasks mode is not DEFAULT decides, and later ones
     * are ignored: for modes [DEFAULT, STRICT], strict tasks is true, and any other non-default
     * mode sets it false. If every workflow is DEFAULT, the space's configured mode decides the
     * same way.
     */
    private void setTasksMode(PageWorkflows pageWorkflows) {
        for (Workflow workflow : pageWorkflows.getWorkflows()) {
            if (workflow.getTasksMode() != TasksMode.DEFAULT) {
                pageWorkflows.setStrictTasks(workflow.getTasksMode() == TasksMode.STRICT);
                return;
            }
        }

        TasksMode tasksMode = this.workflowConfigurationManager.getTasksMode(pageWorkflows.getPage().getSpaceKey(), true);
        pageWorkflows.setStrictTasks(tasksMode == TasksMode.STRICT);
    }

    /**
     * The production workflow count only feeds the warning text; whether this returns true depends
     * only on isLicensed.
     */
    private boolean hasLicense() throws WorkflowException {
        int workflowsCount = this.workflowContainerManager.getCachedNumberOfProductionWorkflows();
        if (!this.adhocWorkflowsLicenseManager.isLicensed()) {
            PluginLicenseStatus pluginLicenseStatus = this.adhocWorkflowsLicenseManager.getLicenseStatus(workflowsCount, false);
            log.warn(pluginLicenseStatus.getMessageHtml());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Approvals are keyed by name, so later entries replace earlier ones. Approvals from linked
     * templates override same-named ones from space workflows, and within each group the last
     * workflow wins. The survivors are sorted by Approval's natural ordering.
     */
    @Override
    public List<Approval> getAllApprovalsForSpace(String spaceKey) {
        List<Workflow> workflows = this.getAllWorkflowsForSpace(spaceKey);
        Map<String, Approval> approvalMap = new HashMap<>();

        for (Workflow w : workflows) {
            for (Approval approval : w.getStatesContainer().getAllApprovals()) {
                approvalMap.put(approval.getName(), approval);
            }
        }

        List<com.brineren.workflow.model.Workflow> linkedWorkflows = this.linkedTemplateManager.getLinkedTemplates(spaceKey);

        for (com.brineren.workflow.model.Workflow workflow : linkedWorkflows) {
            Workflow w = (Workflow)workflow;
            for (Approval a : w.getStatesContainer().getAllApprovals()) {
                approvalMap.put(a.getName(), a);
            }
        }

        List approvals = new ArrayList<>(approvalMap.values());
        Collections.sort(approvals);
        return approvals;
    }

    @Override
    public boolean hasWorkflows(Space space) {
        // && binds tighter than ||, so this is true if the space has production workflows, or if
        // page approvals are allowed for the space and the search service reports states for its
        // key.
        return this.workflowContainerManager.hasProductionWorkflows(space) || this.workflowConfigurationManager.getConfiguration().isPageApprovalsAllowed(space.getKey()) && this.workflowSearchService.hasStates(space.getKey());
    }

    /**
     * The workflows that enabled plug-ins ship as {@code <workflow>} modules; modules whose markup
     * does not parse are left out.
     */
    @Override
    public Workflows getBlueprintWorkflows() {
        Workflows workflows = new Workflows();
        for (WorkflowModuleDescriptor descriptor : this.pluginAccessor.getEnabledModuleDescriptorsByClass(WorkflowModuleDescriptor.class)) {
            Workflow workflow = descriptor.getModule();
            if (workflow != null) {
                workflows.add(workflow);
            }
        }
        return workflows;
    }
}
