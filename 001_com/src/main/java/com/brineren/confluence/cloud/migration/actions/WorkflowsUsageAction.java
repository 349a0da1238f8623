/*
 * Confluence action that runs the base execute, discards its result, returns SUCCESS, and gives
 * its view a fixed documentation address through getDocoUrl.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class WorkflowsUsageAction extends ConfluenceActionSupport {
    @Override
    public String execute() throws Exception
    {
        super.execute();
        return SUCCESS;
    }

    public String getDocoUrl()
    {
        return "https://docs.example/workflows-usage-report";
    }
}
