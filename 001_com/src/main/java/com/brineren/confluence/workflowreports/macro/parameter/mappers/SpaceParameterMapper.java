/*
 * Resolves a space parameter of either report kind against the page the macro is on. "@self"
 * becomes that page's space key, "@all" becomes an empty string, and any other key is kept. The
 * result replaces the value, and the original default is carried over unchanged.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

/**
 * Maps space macro parameters according to current page
 */
public class SpaceParameterMapper implements ParameterMapper {
    private final AbstractPage currentPage;

    private static final String SELF_SPACE = "@self";
    private static final String ALL_SPACES = "@all";

    public SpaceParameterMapper(AbstractPage page) {
        this.currentPage = page;
    }

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // A switch on a String throws NullPointerException for null, so this value must be
            // non-null whenever the parameter is mappable.
            String spaceKey = value.getValueOrDefault();

            switch (spaceKey) {
                case SELF_SPACE:
                    // With no current page, "@self" resolves to the same empty string as "@all".
                    spaceKey = ((currentPage != null) ? currentPage.getSpaceKey() : "");
                    break;
                case ALL_SPACES:
                    spaceKey = "";
                    break;
                default:
                    break;
            }
            // Only the value is resolved. The default keeps its raw text, which may still read
            // "@self" or "@all".
            parameter.setValue(new StringReportParameterValue(spaceKey, value.getDefaultValue()));
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        return ((parameter.keyIs(StateReportParameters.SPACE.getKey()) ||
                parameter.keyIs(ApprovalsReportParameters.SPACE.getKey())) &&
                parameter.getValue() instanceof StringReportParameterValue);
    }
}
