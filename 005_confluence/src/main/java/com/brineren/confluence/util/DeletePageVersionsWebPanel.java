/*
 * Web panel that, on a page's previous-versions view, flags version deletion as forbidden when the
 * page is under a workflow or approval, by writing a hidden input the client-side code can read.
 * In every other case it renders an empty string.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.web.model.WebPanel;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class DeletePageVersionsWebPanel implements WebPanel {

    private final WorkflowAccessor workflowAccessor;

    private final ServletActionContextCompatManager servletActionContextCompatManager;

    public DeletePageVersionsWebPanel(WorkflowAccessor workflowAccessor,
                                      @Qualifier("servletActionContextCompat") ServletActionContextCompatManager servletActionContextCompatManager) {
        this.workflowAccessor = workflowAccessor;
        this.servletActionContextCompatManager = servletActionContextCompatManager;
    }

    @Override
    public String getHtml(Map<String, Object> context) {
        String html = "";

        // Without an action in the context there is no web interface context to read the page
        // from, so nothing is rendered.
        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        if (action == null) {
            return html;
        }

        // Only requests whose URI contains viewpreviousversions get the check; any other request
        // renders nothing.
        if (servletActionContextCompatManager.getRequest().getRequestURI().contains("viewpreviousversions")) {
            WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
            AbstractPage page = webInterfaceContext.getPage();

            // The fieldset holds one input, deletePageVersionsForbidden, with value true; when the
            // page has no workflow or approval the input is simply absent.
            if (workflowAccessor.hasWorkflowsOrApprovals(page, false)) {
                html += "<fieldset class=\"parameters hidden\">\n";
                html += "    <input type=\"hidden\" id=\"deletePageVersionsForbidden\" value=\"" + Boolean.TRUE + "\"/>\n";
                html += "</fieldset>";
            }

            return html;
        }


        return html;
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> stringObjectMap) throws IOException {

    }
}
