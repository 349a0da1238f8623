/*
 * Collects the name of every approval that WorkflowAccessor returns for the space in the
 * "spacekey" parameter. It stores them as a list in the render context params under
 * ApprovalsReportMacro.IPC_APPROVALS_NAMES, which is the same key that macro writes. execute
 * produces no markup of its own.
 */
package com.brineren.confluence.workflow.macros.ipc;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.macros.actions.IpcMacro;
import com.brineren.confluence.workflow.model.Approval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApprovalsNamesMacro
    extends IpcMacro
{
    private static final Logger log = Logger.getLogger(ApprovalsNamesMacro.class);
    public static final String PARAM_SPACEKEY = "spacekey";
    private WorkflowAccessor workflowAccessor;

    protected String getName()
    {
        return "approvals-names";
    }

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        checkRunMode(renderContext);

        // The value goes to the accessor as given, without the stringSet check that
        // ApprovalsReportMacro applies.
        String spaceKey = (String) parameters.get(PARAM_SPACEKEY);
        List<Approval> approvals = workflowAccessor.getAllApprovalsForSpace(spaceKey);
        // Sized to the approval count; names keep the accessor's order.
        List<String> approvalsNames = new ArrayList<String>(approvals.size());

        for (Approval approval : approvals)
        {
            approvalsNames.add(approval.getName());
        }

        renderContext.getParams().put(ApprovalsReportMacro.IPC_APPROVALS_NAMES, approvalsNames);

        // The only output is the context entry above.
        return null;
    }

    public void setWorkflowAccessor(WorkflowAccessor workflowAccessor)
    {
        this.workflowAccessor = workflowAccessor;
    }
}
