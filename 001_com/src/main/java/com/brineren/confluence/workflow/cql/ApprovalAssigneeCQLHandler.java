/*
 * Handles the CQL field approvalAssignee by turning its values into ApprovalAssigneeQuery search
 * queries wrapped for the v2 search API. Set operators (IN, NOT IN) and equality operators (=, !=)
 * are supported. validateSupportedOp rejects any other operator before a query is built.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.ApprovalAssigneeQuery;

import java.util.HashSet;
import java.util.Set;

public class ApprovalAssigneeCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {

    protected ApprovalAssigneeCQLHandler() {
        super("approvalAssignee");
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        // Duplicate values are dropped and the rest are joined with OR, so approvalAssignee in
        // ("a", "a", "b") yields two queries.
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, ApprovalAssigneeQuery::new);
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(
                Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)
        ));
        // The value is passed as given, without the lower-casing the page state and has-workflow
        // handlers apply. The expression data carries the operator into the wrapper, so = and !=
        // share this one query.
        return V2FieldHandlerHelper.wrapV2Search(new ApprovalAssigneeQuery(value), expressionData);
    }
}
