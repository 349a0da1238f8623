/*
 * Holds the state a workflow designer view needs and turns it into URLs, action names, tabs and
 * rendered wiki text. Which URLs and labels come out depends on the constructor used: page-bound
 * ad hoc, page-bound read-only, or space/global with production and newWorkflow flags. Each
 * branching method checks adhoc first, then page, then production or space. The private
 * constructor autowires the renderer and value store manager, and render and getValueStore depend
 * on these.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.tasks.model.TaskType;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditWorkflowHelper {

    private Workflow workflow;
    private String workflowMarkupBody;
    private State emptyState;
    private Task emptyTask;
    /**
     * The field is a Boolean that the branches unbox. Every public constructor sets it, so it is
     * never null once built.
     */
    private Boolean adhoc;
    private Boolean canSaveTemplate;
    private Space space;
    private AbstractPage page;
    private DesignerTab currentTab;
    private WikiStyleRenderer wikiStyleRenderer;
    private ValueStoreManager valueStoreManager;
    private ValueStore valueStore;
    private boolean production;
    private boolean newWorkflow;

    /**
     * A page-bound ad hoc workflow. Its links go to the page workflow builder, and saving as a
     * template is allowed only when canSaveTemplate is true.
     */
    public EditWorkflowHelper(Workflow workflow, DesignerTab tab, AbstractPage page, boolean canSaveTemplate) {
        this(workflow, tab);
        this.adhoc = true;
        this.page = page;
        this.canSaveTemplate = canSaveTemplate;
    }

    /**
     * A page-bound, non-ad hoc workflow. isEditable is false, so the MARKUP tab is hidden, and
     * getWorkflowClass returns "production".
     */
    public EditWorkflowHelper(Workflow workflow, DesignerTab tab, AbstractPage page) {
        this(workflow, tab);
        this.adhoc = false;
        this.page = page;
        this.canSaveTemplate = false;
    }

    /**
     * @param production If true -> edit action points at the production workflow actions. If false -> if space is null, edit global workflow action; if space is not null, edit space workflow action
     * @param newWorkflow If true -> edit action points at the create action instead of the edit action
     */
    public EditWorkflowHelper(Workflow workflow, DesignerTab tab, Space space, boolean production, boolean newWorkflow) {
        this(workflow, tab);
        this.adhoc = false;
        this.canSaveTemplate = false;
        this.space = space;
        this.production = production;
        this.newWorkflow = newWorkflow;
    }

    /**
     * Every public constructor delegates here, so autowiring always runs before any getter.
     */
    private EditWorkflowHelper(Workflow workflow, DesignerTab tab) {
        this.workflow = workflow;
        this.currentTab = tab;
        PluginContainerManager.autowireComponent(this);
    }

    /**
     * The branches are checked in order: adhoc, page, production, space, global. Every branch
     * except page.getUrlPath() already contains '?', so the check below only matters for a page
     * path. For example, space "DOC", workflow "Flow", not production and not new, with tab
     * TRIGGERS gives /spaces/editSpaceWorkflow.action?key=DOC&workflowName=Flow&tab=triggers. A
     * page path /display/DOC/Home gives /display/DOC/Home?tab=triggers.
     */
    public String getEditAction(DesignerTab tab) {
        StringBuffer url = new StringBuffer();
        if (adhoc) {
            url.append("/pages/pageworkflowbuilder.action?pageId=").append(page.getIdAsString()).append("&mode=markup");
        } else if (page != null) {
            url.append(page.getUrlPath());
        } else if (production) {
            String actionName = newWorkflow ? "createProductionWorkflow" : "editProductionWorkflow";
            url.append("/spaces/")
                    .append(actionName)
                    .append(".action?key=")
                    .append(getSpaceKey())
                    .append("&workflowName=")
                    .append(HtmlUtil.urlEncode(workflow.getName()));
        } else if (space != null) {
            String actionName = newWorkflow ? "createSpaceWorkflow" : "editSpaceWorkflow";
            url.append("/spaces/")
                    .append(actionName)
                    .append(".action?key=")
                    .append(getSpaceKey())
                    .append("&workflowName=")
                    .append(HtmlUtil.urlEncode(workflow.getName()));
        } else {
            url.append("/admin/editGlobalWorkflow.action?workflowName=")
                    .append(HtmlUtil.urlEncode(workflow.getName()));
        }
        if (url.indexOf("?") >= 0) {
            url.append("&");
        } else {
            url.append("?");
        }
        url.append("tab=").append(tab.getName());

        return url.toString();
    }

    /**
     * This follows the edit-link branching but has no production branch and adds no tab parameter.
     */
    public String getBuilderAction() {
        StringBuffer url = new StringBuffer();
        if (adhoc) {
            url.append("/pages/pageworkflowbuilder.action?pageId=").append(page.getIdAsString());
        } else if (page != null) {
            url.append(page.getUrlPath());
        } else if (space != null) {
            url.append("/spaces/workflowBuilder.action?key=")
                    .append(getSpaceKey())
                    .append("&workflowName=")
                    .append(HtmlUtil.urlEncode(workflow.getName()));
        } else {
            url.append("/admin/globalWorkflowBuilder.action?workflowName=")
                    .append(HtmlUtil.urlEncode(workflow.getName()));
        }
        return url.toString();
    }

    public String getMarkupEditAction() {
        return getEditAction(DesignerTab.MARKUP);
    }

    /**
     * There is no page branch, so a non-ad hoc page helper with a null space gets
     * saveglobalworkflow.
     */
    public String getSaveAction() {
        if (adhoc) {
            return "savepageworkflow";
        } else if (production) {
            return "saveproductionworkflow";
        } else if (space != null) {
            return "savespaceworkflow";
        } else {
            return "saveglobalworkflow";
        }
    }

    public String getCancelAction() {
        if (adhoc) {
            // Ad hoc cancel goes back to the page view, while non-ad hoc page helpers return to
            // the page's own path.
            return "/pages/viewpage.action?pageId=" + page.getId();
        } else if (page != null) {
            return page.getUrlPath();
        } else if (space != null) {
            return "/spaces/viewspaceworkflows.action?key="
                    + getSpaceKey();
        } else {
            return "/admin/viewglobalworkflows.action";
        }
    }

    public String getSpaceKey() {
        // The space takes precedence over the page, and the global workflow gets null.
        if (space != null) {
            return space.getKey();
        } else if (page != null) {
            return page.getSpaceKey();
        } else {
            return null;
        }
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public String getWorkflowMarkupBody() {
        return workflowMarkupBody;
    }

    public void setWorkflowMarkupBody(String workflowMarkupBody) {
        this.workflowMarkupBody = workflowMarkupBody;
    }

    public List<TaskType> getTaskTypes() {
        return Arrays.asList(TaskType.values());
    }

    public State getEmptyState() {
        // The placeholder state is built lazily once per helper with a localized default name, and
        // later calls return the same object.
        if (emptyState == null) {
            emptyState = new State(ConfluenceActionSupport.getTextStatic("brineren.awp.designer.newstate"), false);
        }
        return emptyState;
    }

    public Task getEmptyTask() {
        if (emptyTask == null) {
            emptyTask = new Task(ConfluenceActionSupport.getTextStatic("brineren.awp.designer.newtask"), TaskType.DEFAULT, null);
        }
        return emptyTask;
    }

    /**
     * Space production helpers, which have no page, still get "template", because the production
     * flag is not consulted here.
     */
    public String getWorkflowClass() {
        if (adhoc) {
            return "adhoc";
        } else if (page != null) {
            return "production";
        } else {
            return "template";
        }
    }

    /**
     * True for ad hoc workflows and for all space or global helpers. Only page-bound, non-ad hoc
     * workflows are read-only.
     */
    public boolean isEditable() {
        return adhoc || page == null;
    }

    public boolean isCurrentTab(DesignerTab tab) {
        return tab == currentTab;
    }

    public boolean isPageWorkflow() {
        return page != null;
    }

    /**
     * The result always starts with STATES. TRIGGERS is added only when the workflow has explicit
     * triggers, and MARKUP only when isEditable. For example, a read-only page workflow without
     * explicit triggers yields [STATES].
     */
    public List<DesignerTab> getTabs() {
        List<DesignerTab> tabs = new ArrayList<DesignerTab>();
        tabs.add(DesignerTab.STATES);

        if (workflow.getExplicitTriggers().size() > 0) {
            tabs.add(DesignerTab.TRIGGERS);
        }

        if (isEditable()) {
            tabs.add(DesignerTab.MARKUP);
        }
        return tabs;
    }

    /**
     * The store is created lazily and cached. Without a page, a new unsaved Page is passed so the
     * manager still gets a page object.
     */
    private ValueStore getValueStore() {
        if (valueStore == null) {
            AbstractPage valueStorePage;
            if (page == null) {
                valueStorePage = new Page();
            } else {
                valueStorePage = page;
            }
            valueStore = valueStoreManager.createValueStore(valueStorePage);
        }
        return valueStore;
    }

    public String renderCondition(Trigger trigger) {
        return (render(trigger.conditionsToWiki(getValueStore())));
    }

    /**
     * The render context is fetched afresh on each call, and the suppressing render mode is pushed
     * onto that context before conversion.
     */
    public String render(String body) {
        RenderContext context = getRendercontext();
        context.pushRenderMode(RenderMode.suppress(1L));
        return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }

    /**
     * A page gives its own context, and a space gives a context keyed by the space. Global
     * workflows get an empty PageContext.
     */
    private RenderContext getRendercontext() {
        RenderContext context;
        if (page != null) {
            context = page.toPageContext();
        } else if (space != null) {
            context = new PageContext(space.getKey());
        } else {
            context = new PageContext();
        }
        return context;
    }

    public boolean isCanSaveAsWorkflowTemplate() {
        return this.canSaveTemplate;
    }

    public DesignerTab getCurrentTab() {
        return currentTab;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setValueStoreManager(ValueStoreManager valueStoreManager) {
        this.valueStoreManager = valueStoreManager;
    }

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    public boolean isNewWorkflow() {
        return newWorkflow;
    }

    public void setNewWorkflow(boolean newWorkflow) {
        this.newWorkflow = newWorkflow;
    }

}
