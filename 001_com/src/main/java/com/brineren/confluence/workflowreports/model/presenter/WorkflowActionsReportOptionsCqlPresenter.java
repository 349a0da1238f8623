package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlInnerGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

/**
 * Builds the CQL and parameters of the actions report: pages where the assignee, when one is
 * given, has a pending approval or task.
 */
public class WorkflowActionsReportOptionsCqlPresenter extends ReportOptionsCqlPresenter
{
    private final WorkflowActionsReportOptions options;

    public WorkflowActionsReportOptionsCqlPresenter(WorkflowActionsReportOptions options, ObjectMapper objectMapper)
    {
        super(options, objectMapper);
        this.options = options;
    }

    @Override
    protected void addReportConditions(CqlGroup cqlGroup)
    {
        List<String> assignee = Collections.singletonList(options.getAssignee());
        if (param(ActionTypes.TASK.getCqlField(), assignee) != null) {
            cqlGroup.addCqlElement(new CqlInnerGroup()
                .joinOperator(CqlOperators.LogicalOperators.OR)
                // the IN form, as the document actions search writes it: the actions report reads the user key from it
                .addCqlElement(new CqlParam(ActionTypes.APPROVAL.getCqlField(), assignee))
                .addCqlElement(new CqlParam(ActionTypes.TASK.getCqlField(), assignee)));
        }
    }
}
