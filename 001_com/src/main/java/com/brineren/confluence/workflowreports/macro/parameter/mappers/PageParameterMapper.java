/*
 * Resolves a parent-page or ancestor-page parameter from a page reference to a page id string. The
 * reference is a title in the current page's space, "SPACE:Title" for another space, or "@self"
 * for the current page. Titles are looked up through the given PageManager. The id replaces the
 * value, and the original default is carried over unchanged.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import org.apache.commons.lang3.StringUtils;

/**
 * Looks up for page ids according to some parameters
 */
public class PageParameterMapper implements ParameterMapper {
    private final PageManager pageManager;
    private final AbstractPage currentPage;

    public PageParameterMapper(PageManager pageManager, AbstractPage page) {
        this.pageManager = pageManager;
        this.currentPage = page;
    }

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            String parentTitle = value.getValueOrDefault();
            // A blank reference leaves the parameter exactly as it was.
            if (StringUtils.isNotBlank(parentTitle)) {
                // With no current page, the lookup space falls back to an empty key.
                String pageSpaceKey = (currentPage != null) ? currentPage.getSpaceKey() : "";
                String pageTitle = parentTitle;
                String[] pageInSpaceFormatTokens = pageTitle.split(":");
                // Only the first two colon tokens are used, so "DOC:Intro:Part" looks up the title
                // "Intro" in space "DOC".
                if (pageInSpaceFormatTokens.length > 1) {
                    pageSpaceKey = pageInSpaceFormatTokens[0];
                    pageTitle = pageInSpaceFormatTokens[1];
                }
                String pageId = "";
                // "@self" is tested after the split, so "DOC:@self" also means the current page.
                // With no current page the id becomes null, not "".
                if ("@self".equals(pageTitle)) {
                    pageId = (currentPage != null) ? currentPage.getIdAsString() : null;
                } else {
                    Page page = pageManager.getPage(pageSpaceKey, pageTitle);
                    // A title that matches no page leaves the id as an empty string.
                    if (page != null) {
                        pageId = page.getIdAsString();
                    }
                }
                parameter.setValue(new StringReportParameterValue(pageId, value.getDefaultValue()));
            }
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        return (parameter.keyIs(StateReportParameters.PARENT_PAGE.getKey()) ||
                parameter.keyIs(StateReportParameters.ANCESTOR_PAGE.getKey())) &&
                parameter.getValue() instanceof StringReportParameterValue;
    }
}
