/*
 * Handles the CQL field approver, mapping each value to an ApproverQuery and wrapping it for the
 * v2 search API. Only IN, NOT IN, = and != pass validateSupportedOp; any other operator fails
 * before a query is built.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.ApproverQuery;

import java.util.HashSet;
import java.util.Set;

public class ApproverCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {

    protected ApproverCQLHandler() {
        super("approver");
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(
                Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)
        ));
        // Values go through CQLHandler, so repeats count once and the distinct approvers are
        // combined with OR; approver in ("x", "y") gives two queries.
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, value -> new ApproverQuery(value));
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(
                Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)
        ));
        // The value keeps its case. The negated operator reaches the wrapper through the
        // expression data, not through a different query.
        return V2FieldHandlerHelper.wrapV2Search(new ApproverQuery(value), expressionData);
    }
}
