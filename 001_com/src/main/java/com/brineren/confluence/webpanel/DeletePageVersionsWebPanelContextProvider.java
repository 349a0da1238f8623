/*
 * Fills the context key deletePageVersionsHtml for a web panel. When an action is present and the
 * request URI contains viewpreviousversions, it asks WorkflowAccessor whether the current page has
 * workflows or approvals. If so, it emits a hidden fieldset holding a deletePageVersionsForbidden
 * input set to true. In every other case the key holds an empty string.
 */
package com.brineren.confluence.webpanel;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.util.Map;

import org.apache.struts2.ServletActionContext;

public class DeletePageVersionsWebPanelContextProvider implements ContextProvider {

    private final WorkflowAccessor workflowAccessor;

    public DeletePageVersionsWebPanelContextProvider(WorkflowAccessor workflowAccessor) {
        this.workflowAccessor = workflowAccessor;
    }

    /**
     * No init parameters are read.
     */
    @Override
    public void init(Map<String, String> stringStringMap) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {

        String html = "";
        ConfluenceActionSupport action = (ConfluenceActionSupport) map.get("action");
        // The URI is read from the current request held by the Struts action context, so this runs
        // only within a request.
        if (action != null && ServletActionContext.getRequest().getRequestURI().contains("viewpreviousversions")) {
            WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();

            AbstractPage page = webInterfaceContext.getPage();

            if (workflowAccessor.hasWorkflowsOrApprovals(page, false)) {
                html += "<fieldset class=\"parameters hidden\">\n" +
                        "    <input type=\"hidden\" id=\"deletePageVersionsForbidden\" value=\""+ Boolean.TRUE + "\"/>\n" +
                        "</fieldset>";
            }

            // The caller's map is modified and returned rather than copied.
            map.put("deletePageVersionsHtml", html);
            return map;
        } else {
            map.put("deletePageVersionsHtml", "");
            return map;
        }
    }
}
