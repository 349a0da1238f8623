// Stand-in for the vendor type net.customware.reporting.confluence.macro.AbstractReporterMacro (Reporting app): a
// reporter macro. Its subclass makes the query; the filter macros of its body add their criteria (through the
// ReportingMacroAssistant); it lists the items the query finds, those of its value type: a page by its linked title,
// anything else as text. (The report macros that lay out a reporter's items in tables are not modelled.)
package net.customware.reporting.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import java.util.List;
import java.util.Map;

import net.customware.reporting.confluence.ReportingMacroAssistant;
import net.customware.reporting.confluence.license.LicenseChecker;
import net.customware.reporting.core.query.AbstractQuery;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import org.apache.commons.lang3.StringEscapeUtils;

public abstract class AbstractReporterMacro implements Macro {
    /** The type of the items this reporter lists (set by the reporter). */
    private Class<?> valueType;
    private final ReportingMacroAssistant assistant;

    public AbstractReporterMacro(ReportingMacroAssistant assistant, LicenseChecker licenseChecker) {
        this.assistant = assistant;
    }

    protected abstract Query<?> createQuery(MacroInfo macroInfo) throws QueryException;

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            Query<?> query = createQuery(new MacroInfo(parameters, body));
            if (query instanceof AbstractQuery) {
                for (Object criterion : assistant.collectCriteria(body, context)) {
                    ((AbstractQuery<?>) query).getCriteria().getCriteria()
                            .add(item -> ((org.randombits.confluence.filtering.criteria.Criterion) criterion).matches(item));
                }
            }
            String siteRoot = context.getPageContext().getSiteRoot() == null ? "" : context.getPageContext().getSiteRoot();
            StringBuilder html = new StringBuilder("<ul class=\"reporter\">");
            for (Object item : query.execute()) {
                if (valueType != null && !valueType.isInstance(item)) continue;
                html.append("<li>");
                if (item instanceof ContentEntityObject) {
                    ContentEntityObject content = (ContentEntityObject) item;
                    html.append("<a href=\"").append(StringEscapeUtils.escapeHtml4(siteRoot + content.getUrlPath()))
                            .append("\">").append(StringEscapeUtils.escapeHtml4(content.getTitle())).append("</a>");
                } else {
                    html.append(StringEscapeUtils.escapeHtml4(String.valueOf(item)));
                }
                html.append("</li>");
            }
            return html.append("</ul>").toString();
        } catch (QueryException e) {
            throw new MacroExecutionException(e.getMessage());
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }
}
