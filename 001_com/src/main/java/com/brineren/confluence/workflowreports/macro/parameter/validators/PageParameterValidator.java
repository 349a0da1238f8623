/*
 * Rejects a parent or ancestor page parameter of the state report whose value is blank, throwing a
 * localized MacroException. Both keys share the same "params.parent" message, and any other
 * parameter returns true.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import org.apache.commons.lang3.StringUtils;

public class PageParameterValidator implements ParameterValidator {

    private final String appPluginKey;

    public PageParameterValidator(String appPluginKey) {
        this.appPluginKey = appPluginKey;
    }

    @Override
    public boolean validate(ReportParameter parameter) throws MacroException {
        //Check if it is the state-report parameter and it is of the type we expect to validate
        if ((StateReportParameters.PARENT_PAGE.getKey().equals(parameter.getKey())
                ||
                StateReportParameters.ANCESTOR_PAGE.getKey().equals(parameter.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {

            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // Reads the stored value, not getValueOrDefault, so a default cannot stand in for a
            // missing page.
            String pageId = value.getValue();

            // Null, "" and whitespace-only values all throw. Any non-blank string passes, since
            // nothing here checks that it names a real page.
            if (!StringUtils.isNotBlank(pageId)) {
                throw new MacroException(ComalaI18nBean.getComalaI18nBean().getText(appPluginKey + ".document-states-report.error.params.parent"));
            }
        }

        return true;
    }
}
