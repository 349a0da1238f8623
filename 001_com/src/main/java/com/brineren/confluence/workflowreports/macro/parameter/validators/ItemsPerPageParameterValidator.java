/*
 * Range-checks the max-items-per-page parameter of the state or approvals report. The value is
 * parsed as an int and rejected when it is below the minimum, above the maximum, or not a number,
 * each case with its own localized message. Both bounds are inclusive, and every other parameter
 * returns true.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

public class ItemsPerPageParameterValidator implements ParameterValidator {

    private final int minimumSize;
    private final int maximumSize;
    private final String appPluginKey;

    public ItemsPerPageParameterValidator(int minimumSize, int maximumSize, String appPluginKey) {
        this.minimumSize = minimumSize;
        this.maximumSize = maximumSize;
        this.appPluginKey = appPluginKey;
    }

    @Override
    public boolean validate(ReportParameter parameter) throws MacroException {
        //Check if it is the state-report parameter and it is of the type we expect to validate
        if ((StateReportParameters.MAX_ITEMS_PER_PAGE.getKey().equals(parameter.getKey())
                ||
                ApprovalsReportParameters.MAX_ITEMS_PER_PAGE.getKey().equals(parameter.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {

            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            try {
                // Reads the stored value rather than the default. A null string or one with
                // spaces, such as " 5", makes parseInt throw NumberFormatException, which is
                // reported as invalid below. With bounds 1 and 100: "0" gives the maxItems
                // message, "101" the exceeded message, "ten" the invalid message, and "100"
                // passes.
                int paramValue = Integer.parseInt(value.getValue());
                if (paramValue < minimumSize) {
                    throw new MacroException(ComalaI18nBean.getComalaI18nBean().getText(appPluginKey + ".document-states-report.error.params.maxItems"));
                }

                if (paramValue > maximumSize) {
                    throw new MacroException(ComalaI18nBean.getComalaI18nBean().getText(appPluginKey + ".document-states-report.error.params.maxItems.exceeded"));
                }
            } catch (NumberFormatException e) {
                throw new MacroException(ComalaI18nBean.getComalaI18nBean().getText(appPluginKey + ".document-states-report.error.params.maxItems.invalid"));
            }

        }

        return true;
    }
}
