/*
 * Web panel that emits a hidden marker input on the previous-versions view of a page that has
 * workflows or approvals. It takes the action from the panel context, checks the request URI, then
 * asks WorkflowAccessor about the page from the action's web interface context. A missing action,
 * any other URI or a page without workflows yields an empty string.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.web.model.WebPanel;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class DeletePageVersionsWebPanel implements WebPanel {

    private final WorkflowAccessor workflowAccessor;

    public DeletePageVersionsWebPanel(WorkflowAccessor workflowAccessor) {
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public String getHtml(Map<String, Object> stringObjectMap) {
        String html = "";

        ConfluenceActionSupport action = (ConfluenceActionSupport) stringObjectMap.get("action");
        if (action != null) {
            // Any other URI returns the empty markup before the page is looked up.
            if (!ServletActionContext.getRequest().getRequestURI().contains("viewpreviousversions")) {
                return html;
            }

            final WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
            final AbstractPage page = (AbstractPage) webInterfaceContext.getPage();
            
            if (workflowAccessor.hasWorkflowsOrApprovals(page, false)) {
                // The boolean literal concatenates as the text true, so the marker input's value
                // is always "true".
                html += "<fieldset class=\"parameters hidden\">\n" +
                        "    <input type=\"hidden\" id=\"deletePageVersionsForbidden\" value=\"" + true + "\"/>\n" +
                        "</fieldset>";
            }
        }

        return html;
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> stringObjectMap) throws IOException {

    }
}
