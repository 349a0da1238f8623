/*
 * Renders an inline badge showing a page's workflow state, and supports both the ConversionContext
 * and the RenderContext macro entry points. Both entry points end in getPageStateSpan. That method
 * asks the injected WorkflowHandler for the status of the latest page version and builds a map of
 * state name, colour and final-state class. It then renders the map through a template file.
 * Whether the published view is being rendered decides which state name and colour are shown. That
 * decision comes from a context property or parameter named releaseview, or from the current
 * ActionContext. setWorkflowHandler must have been called before either execute method runs.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.TokenType;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.renderer.v2.macro.WysiwygBodyType;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.PageStatus;
import com.opensymphony.xwork2.ActionContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageStatusMacro extends NoBodyBaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(PageStatusMacro.class);

    /**
     * This is injected through setWorkflowHandler. It is used on every status lookup.
     */
    private WorkflowHandler workflowHandler;
    private static final String PAGE_STATUS_TEMPLATE = "templates/pagestatusmacro.vm";

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
        // Any entity that is not an AbstractPage, including a null entity, renders an empty
        // string.
        if (conversionContext.getEntity() instanceof AbstractPage) {
            return getPageStateSpan((AbstractPage) conversionContext.getEntity(), isRenderingPublishedPage(conversionContext));
        }
        return "";
    }

    @Override
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        // Wiki rendering only works from a PageContext whose entity is an AbstractPage. Every
        // other case renders empty.
        if (renderContext instanceof PageContext) {
            ContentEntityObject ceo = ((PageContext) renderContext).getEntity();
            if (!(ceo instanceof AbstractPage)) {
                return "";
            }
            return getPageStateSpan((AbstractPage)ceo, isRenderingPublishedPage(renderContext));
        } else {
            return "";
        }
    }

    public String getPageStateSpan(AbstractPage page, boolean publishedView) {
        // the status is always taken from the latest version of the page
        AbstractPage latestPage = page.getLatestVersion();
        PageStatus status = workflowHandler.getPageStatus(latestPage, publishedView, false);
        // A null status or a blank state name renders nothing, so pages without a workflow state
        // show no badge.
        if (status != null && StringUtils.isNotBlank(status.getStateName())) {
            return renderPageStatus(getStatusContext(status, publishedView));
        }
        return "";
    }

    public Map<String, Object> getStatusContext(PageStatus status, boolean publishedView) {
        String finalClass = "";
        String colour;
        String stateName;
        // The published name and colour are used only in the published view, and only when both
        // values are present. Otherwise the current state is shown. For example, in the published
        // view a status with no published name shows its current state.
        if (publishedView && status.getPublishedStateColour()!=null && status.getPublishedStateName()!=null) {
          colour = status.getPublishedStateColour();
          stateName = status.getPublishedStateName();
        } else {
          colour = status.getStateColour(); //get current state for draft rendering
          stateName = status.getStateName();
        }
        // finalClass is "final" when the current state is final. It is "notfinal" when the
        // workflow has a final state that has not been reached yet. Otherwise it stays empty.
        if (status.isFinalState()) {
            finalClass = "final";
        } else {
            if (status.isHasFinalState()) finalClass = "notfinal";
        }
        // These three keys are the names the template receives.
        Map<String, Object> context = new HashMap<>();
        context.put("finalClass", finalClass);
        context.put("colour", colour);
        context.put("stateName", stateName);

        return context;
    }

    /**
     * Template failures are logged and render as an empty string, so a broken badge does not abort
     * the surrounding page render.
     */
    public String renderPageStatus(Map<String, Object> context) {
        try {
            return renderTemplate(context, PAGE_STATUS_TEMPLATE);
        } catch (MacroException ex) {
            log.error("Page Status Macro Exception", ex);
            return "";
        }
    }

    protected boolean isRenderingPublishedPage(RenderContext context) {
        // Any non-null releaseview parameter counts as the published view, whatever its value.
        // Without one, the decision falls back to the ActionContext check.
        return (context.getParam("releaseview") != null) || isRenderingPublishedPage();
    }
    
    /**
     * checks for general indication that we are rendering the published view; checks if conversion context is provided and not null
     * @param context the ConversionContext
     * @return whether or not the published view is being rendered
     */
    protected boolean isRenderingPublishedPage(ConversionContext context) {
        return ((context != null) && (context.getProperty("releaseview") != null)) || isRenderingPublishedPage();

    }

    protected boolean isRenderingPublishedPage() {
        // Without an ActionContext there is no action name or context map to inspect, so rendering
        // is treated as the draft view.
        if (ActionContext.getContext() == null) {
            log.debug("There is not action context available to check releaseview param or action name.");
            return false;
        }
        // The view counts as published when the current action is named releaseview or the
        // action's context map holds a releaseview entry.
        return  "releaseview".equals(ActionContext.getContext().getActionName())
                || ((ActionContext.getContext().getContextMap() != null)
                    && (ActionContext.getContext().getContextMap().get("releaseview") != null));
    }

    /**
     * The metadata below describes the macro to both rendering APIs as inline, with no body, and
     * rendered during WYSIWYG editing.
     */
    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.INLINE;
    }

    @Override
    public TokenType getTokenType(Map parameters, String body, RenderContext renderContext) {
        return TokenType.INLINE;
    }

    @Override
    public WysiwygBodyType getWysiwygBodyType() {
        return WysiwygBodyType.WIKI_MARKUP;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public boolean suppressMacroRenderingDuringWysiwyg() {
        return false;
    }

    @Override
    public boolean suppressSurroundingTagDuringWysiwygRendering() {
        return false;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * Injection point for the handler used by getPageStateSpan.
     */
    public void setWorkflowHandler(WorkflowHandler workflowHandler) {
        this.workflowHandler = workflowHandler;
    }
}
