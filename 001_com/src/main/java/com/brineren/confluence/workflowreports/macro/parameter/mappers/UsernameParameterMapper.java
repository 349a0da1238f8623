/*
 * Resolves the approvals-report assignee parameter from a username to that user's key string.
 * "@self" means the user authenticated on the current thread, and any other non-blank name is
 * looked up through the UserAccessor. The key replaces the value, and the original default is
 * carried over unchanged.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides some extra username handling (eg.@self logged in user)
 */
public class UsernameParameterMapper implements ParameterMapper {
    private final UserAccessor userAccessor;

    private static final String SELF = "@self";

    public UsernameParameterMapper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public ReportParameter map(ReportParameter parameter) {
        if (parameterCanBeMapped(parameter)) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            String username = value.getValueOrDefault();
            ConfluenceUser user = null;
            if (SELF.equals(username)) {
                // Reads the thread-local user, so this must run on the thread handling the
                // request. If no user is set there, the key becomes null.
                user = AuthenticatedUserThreadLocal.get();
            } else if (StringUtils.isNotBlank(username)) {
                user = userAccessor.getUserByName(username);
            }
            // A blank name, an unknown name or no authenticated user all end in a null key, not an
            // empty string.
            String userKey = user != null ? user.getKey().getStringValue() : null;
            // The default is not resolved and still holds the raw name, such as "@self", not a
            // user key.
            parameter.setValue(new StringReportParameterValue(userKey, value.getDefaultValue()));
        }
        return parameter;
    }

    @Override
    public boolean parameterCanBeMapped(ReportParameter parameter) {
        return parameter.keyIs(ApprovalsReportParameters.ASSIGNEE.getKey()) && parameter.getValue() instanceof StringReportParameterValue;
    }
}
