// Stand-in for the vendor type net.customware.reporting.confluence.ReportingMacroAssistant (Reporting app), which the
// app offers as an OSGi service: the helper of its reporter macros. Renders a reporter's body with a criteria list in
// the page context, to which the filter macros of the body add their criteria, and hands back those criteria.
package net.customware.reporting.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.WikiStyleRenderer;

import java.util.ArrayList;
import java.util.List;

@standin.HostService({"reportingMacroAssistant"})
public class ReportingMacroAssistant {
    /** The page-context parameter under which the filter macros find the criteria of the reporter around them. */
    public static final String CRITERIA = "net.customware.reporting.criteria";

    private final WikiStyleRenderer wikiStyleRenderer;
    private final Renderer viewRenderer;

    public ReportingMacroAssistant(WikiStyleRenderer wikiStyleRenderer, Renderer viewRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.viewRenderer = viewRenderer;
    }

    /** Renders the body (wiki or storage format) and answers the criteria its filter macros added. */
    public List<Object> collectCriteria(String body, ConversionContext context) {
        List<Object> criteria = new ArrayList<>();
        if (body == null || body.isBlank()) return criteria;
        PageContext pageContext = context.getPageContext();
        Object outer = pageContext.getParam(CRITERIA);
        pageContext.addParam(CRITERIA, criteria);
        try {
            if (body.contains("<ac:")) viewRenderer.render(body, context);
            else wikiStyleRenderer.convertWikiToXHtml(pageContext, body);
        } finally {
            pageContext.addParam(CRITERIA, outer);
        }
        return criteria;
    }
}
