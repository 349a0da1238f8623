/*
 * Parses workflow wiki markup by rendering it with a PageWorkflowContainer attached to the render
 * context. Whatever is passed to the container's saveWorkflow during rendering is stored, run
 * through the preprocessor, and then read back as the result. If nothing was saved, the rendered
 * output becomes the error text. If the output contains "error", the workflow keeps that output as
 * its error message.
 */
package com.brineren.confluence.workflow.parser;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.macros.WorkflowMacro;
import com.brineren.confluence.workflowcontainer.WorkflowContainer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WorkflowWikiParser implements WorkflowParser {

    protected final WikiStyleRenderer wikiStyleRenderer;
    protected final WorkflowPreProcessor workflowPreProcessor;

    public WorkflowWikiParser(@ComponentImport WikiStyleRenderer wikiStyleRenderer,
                              WorkflowPreProcessor workflowPreProcessor) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.workflowPreProcessor = workflowPreProcessor;
    }

    public Workflow parseWorkflow(String workflowBody) throws WorkflowException {
        // Without a caller's context, a new Page's context is used.
        return parseWorkflow(workflowBody, (new Page()).toPageContext());
    }

    public Workflow parseWorkflow(String workflowBody, RenderContext context) throws WorkflowException {
        // A null, empty or whitespace-only body is rejected before any rendering.
        if (!StringUtils.isNotBlank(workflowBody))
            throw new WorkflowUserException("brineren.awp.designer.error.markup", "no workflow found");

        PageWorkflowContainer pageWorkflowContainer = new PageWorkflowContainer();
        // The container must be attached before rendering, because it is filled during
        // convertWikiToXHtml.
        WorkflowMacro.setWorkflowContainer(context, pageWorkflowContainer);
        String response = wikiStyleRenderer.convertWikiToXHtml(context, workflowBody);
        Workflow workflow = pageWorkflowContainer.getWorkflow();
        if (workflow == null)
            throw new WorkflowUserException("brineren.awp.designer.error.markup", response.trim());
        // The check is case-sensitive and matches "error" anywhere in the output, and it attaches
        // the whole output to a workflow that was otherwise returned successfully.
        if (response.contains("error"))
            workflow.setErrorMessage(response);

        return workflow;
    }

    public class PageWorkflowContainer implements WorkflowContainer {

        Workflow workflow;

        /**
         * Ignores the id and returns the one workflow held, which is null until saveWorkflow runs.
         */
        public Workflow getWorkflow(String workflowId) throws WorkflowException {
            return workflow;
        }

        public void saveWorkflow(Workflow workflow) throws WorkflowException {
            // The workflow is stored before preprocessing, so it stays in the container even if
            // the preprocessor throws.
            this.workflow = workflow;
            workflowPreProcessor.process(this.workflow);
        }

        public Workflow getWorkflow() {
            return workflow;
        }
    }
}
