/*
 * Turns CQL conditions on taskAssignee into search queries. Each value becomes one
 * TaskAssigneeQuery, set conditions join the per-value queries through the shared helper, and the
 * result is wrapped together with the expression data for the search layer.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.TaskAssigneeQuery;

import java.util.HashSet;
import java.util.Set;

public class TaskAssigneeCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {
    protected TaskAssigneeCQLHandler() {
        super("taskAssignee");
    }

    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        // Only IN and NOT_IN are passed as allowed operators. The query is built the same way for
        // both, so the negation travels in the expression data given to the wrapper and not in the
        // query itself.
        this.validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, TaskAssigneeQuery::new);
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        // EQUALS and NOT_EQUALS produce one identical query here; only the wrapper receives the
        // operator that tells them apart.
        this.validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        return V2FieldHandlerHelper.wrapV2Search(new TaskAssigneeQuery(value), expressionData);
    }
}
