// Stand-in for the vendor type net.customware.confluence.reporting.macro.AbstractFilterMacro
// (Reporting app): a macro inside a reporter's body that adds a filter (criterion) to that reporter (the criteria
// list that net.customware.reporting.confluence.ReportingMacroAssistant keeps in the page context while it renders
// the body); it renders nothing itself.
package net.customware.confluence.reporting.macro;

import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import net.customware.confluence.reporting.ReportException;
import org.randombits.confluence.filtering.criteria.Criterion;
import org.randombits.confluence.support.ConfluenceMacro;
import org.randombits.confluence.support.MacroInfo;

public abstract class AbstractFilterMacro extends ConfluenceMacro {

    protected abstract Criterion createCriterion(MacroInfo macroInfo) throws MacroException, ReportException;

    @Override
    @SuppressWarnings("unchecked")
    protected String execute(MacroInfo macroInfo) throws MacroException {
        try {
            Criterion criterion = createCriterion(macroInfo);
            Object reporter = macroInfo.getPageContext() == null ? null
                    : macroInfo.getPageContext().getParam(net.customware.reporting.confluence.ReportingMacroAssistant.CRITERIA);
            if (criterion != null && reporter instanceof java.util.List) ((java.util.List<Object>) reporter).add(criterion);
        } catch (ReportException e) {
            throw new MacroException(e.getMessage());
        }
        return "";
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }
}
