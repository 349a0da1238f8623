package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.WorkflowContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This macro acts as the root container and launchpad for a workflow.
 *
 */
public class WorkflowMacro extends BaseMacro {
    /**
     * Logger used to note renders of historic page versions.
     */
    private final static Logger log = LoggerFactory.getLogger(WorkflowMacro.class);

    public static final String WORKFLOW_ELEMENTS = "workflow";
    public static final String LOAD_CONTEXT_ELEMENTS = "loadContextElements";
    private static final String WORKFLOW_CONTAINER_KEY = "com.brineren.confluence.workflow.dao";
    @ComponentImport
    private SubRenderer subRenderer;
    @ComponentImport
    private SpaceManager spaceManager;
    private ComalaI18nBean comalaI18nBean;


    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode(){
        return RenderMode.NO_RENDER;
    }

    /**
     * Create the workflow by rendering the body. The workflow elements (state, approval, trigger, action) are collected
     * in the render context of a dummy copy of the page, so that any context needed by nested macros is present.
     * The workflow is saved only when the latest version of the page is rendered.
     */
    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // Assumes the render context is a PageContext whose entity is an AbstractPage. Anything
        // else fails with a ClassCastException.
        AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
        // Historic versions are still parsed and validated. Only the save step below is skipped
        // for them.
        boolean latestVersion = page.isLatestVersion();
        if (!latestVersion) {
            if (log.isInfoEnabled()) {
                log.info("Rendering a historic version of workflow" + page + ". It won't be saved");
            }
        }

        WorkflowParameters workflowParameters = new WorkflowParameters(parameters, renderContext, spaceManager);
        // Blog posts may carry a workflow only when it is ad hoc.
        if (!workflowParameters.isAdhoc() && page instanceof BlogPost) {
            throw new MacroException("Comala Workflows cannot be defined on a blog post");
        }
        RenderContext workflowContext = createDummyRenderContext(page);

        List workflowElements = new ArrayList();
        // The existing list is reused only when LOAD_CONTEXT_ELEMENTS is set and WORKFLOW_ELEMENTS
        // holds a List. The null check comes first so the Boolean unboxing cannot throw on a
        // missing param. Newly rendered elements are appended to the reused list.
        if (renderContext.getParam(LOAD_CONTEXT_ELEMENTS) != null && (Boolean)renderContext.getParam(LOAD_CONTEXT_ELEMENTS) && renderContext.getParam(WORKFLOW_ELEMENTS) != null && renderContext.getParam(WORKFLOW_ELEMENTS) instanceof List) {
            //if the workflow is edited, load the workflow from the existing workflow's render context.
            workflowElements = (List) renderContext.getParam(WORKFLOW_ELEMENTS);
        }

        // Nested element macros find this list under the "workflow" key and append to it while the
        // body renders.
        workflowContext.addParam(WORKFLOW_ELEMENTS, workflowElements);
        String workflowBody = subRenderer.render(body, workflowContext, RenderMode.ALL);

        // The check comes after rendering, because the list fills up only during rendering.
        if (workflowElements.isEmpty()) {
            throw new MacroException("there is not any workflow element (i.e. {trigger}, {state} or {approval})");
        }

        // Properties are read from the dummy context, where nested macros stored them.
        Map properties = getWorkflowProperties(workflowContext);
        Workflow workflow;

        try {
            workflow = new Workflow(workflowParameters, workflowElements, properties);
            workflow.setDescription(DescriptionMacro.getDescription(workflowContext));
            workflow.setCreateInstructions(InstructionsMacro.getInstructions(workflowContext));
        } catch (WorkflowException e) {
            throw new MacroException(e.getMessage());
        }

        if (latestVersion) {
            try {
                WorkflowContainer workflowContainer=getWorkflowContainer(renderContext);
                // Without a container in the render context nothing is saved. An error box is
                // returned instead of the workflow body.
                if(workflowContainer!=null) {
                    workflowContainer.saveWorkflow(workflow);
                } else {
                    return "<div class='error'>"+comalaI18nBean.getText("brineren.awp.container.legacy.error")+"</div>";
                }
            } catch (WorkflowException e) {
                throw new MacroException(e.getMessage());
            }
        }

        return workflowBody.trim();
    }


    /**
     * Returns the container stored under WORKFLOW_CONTAINER_KEY, or null if none was set.
     */
    private WorkflowContainer getWorkflowContainer(RenderContext renderContext) {
        WorkflowContainer workflowContainer=(WorkflowContainer) renderContext.getParam(WORKFLOW_CONTAINER_KEY);
        if(workflowContainer!=null) {
            return workflowContainer;
        }
        return null;
    }
    /**
     * Callers must store the container in the render context before rendering, or the workflow is
     * not saved.
     */
    public static void setWorkflowContainer(RenderContext renderContext,WorkflowContainer workflowContainer) {
        renderContext.addParam(WORKFLOW_CONTAINER_KEY,workflowContainer);
    }
    /**
     * Any failure while cloning the page is reported as a MacroException.
     */
    private RenderContext createDummyRenderContext(AbstractPage page) throws MacroException {
        AbstractPage dummy;
        try {
            dummy = (AbstractPage) page.clone();
        } catch (Exception e) {
            throw new MacroException("Error cloning page");
        }

        // we clone the page, but set the body to empty
        // we do this so that we can safely insert the {workflow} macro into
        // the page without being recursive - the workflow is never rendered
        // in this case - we only render it for actual reference.
        dummy.setBodyAsString("");
        return dummy.toPageContext();
    }

    /**
     * Copies every context param whose key starts with the properties prefix. For example,
     * "com.brineren.workflow.properties.x" is kept and "workflow" is not.
     */
    public Map getWorkflowProperties(RenderContext renderContext) {

        Map properties = new HashMap();
        for (Object key : renderContext.getParams().keySet()) {
            if (key.toString().startsWith("com.brineren.workflow.properties")) {
                properties.put(key, renderContext.getParam(key));
            }
        }

        return properties;
    }

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }


}
