/*
 * Rewrites the parent-page report parameter from a page title into that page's id string, looking
 * the page up through the page manager. A title may name its space as "SPACE:Title"; otherwise the
 * space of the current page is used. The same parameter object is returned, changed in place or
 * left untouched.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.StateReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.opensymphony.util.TextUtils;

public class ParentPageParameterMapper implements ParameterMapper {

    private PageManager pageManager;
    private AbstractPage currentPage;

    public ParentPageParameterMapper(PageManager pageManager, AbstractPage page) {
        this.pageManager = pageManager;
        this.currentPage = page;
    }

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            String parentTitle = value.getValueOrDefault();
            if (TextUtils.stringSet(parentTitle)) {
                // With no current page the space key is empty, so a bare title is looked up with
                // an empty space key.
                String pageSpaceKey = currentPage != null ? currentPage.getSpaceKey() : "";
                String pageTitle = parentTitle;

                // "DOC:Home" splits into "DOC" and "Home"; only the first two tokens are read, so
                // "A:B:C" looks up title "B" in space "A".
                String[] pageInSpaceFormatTokens = parentTitle.split(":");
                if (pageInSpaceFormatTokens.length > 1) {
                    pageSpaceKey = pageInSpaceFormatTokens[0];
                    pageTitle = pageInSpaceFormatTokens[1];
                }

                // An unfound page leaves an empty id rather than the original title.
                String pageId = "";
                Page page = pageManager.getPage(pageSpaceKey, pageTitle);
                if (page != null) {
                    pageId = page.getIdAsString();
                }
                parameter.setValue(new StringReportParameterValue(pageId, value.getDefaultValue()));
            }
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        // The cast in map depends on this value-type check.
        return parameter.keyIs(StateReportParameters.PARENT_PAGE.getKey()) && parameter.getValue() instanceof StringReportParameterValue;
    }
}
