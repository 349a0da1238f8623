/*
 * Handles the CQL field hasreadack by turning each condition value into a HasReadAckQuery on the
 * lower-cased value. The query is then wrapped by V2FieldHandlerHelper together with the
 * expression data, so the wrapper receives the operator. Set conditions accept IN and NOT_IN;
 * equality conditions accept EQUALS and NOT_EQUALS.
 */
package com.brineren.confluence.readack.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.readack.reports.search.HasReadAckQuery;
import com.brineren.confluence.workflow.cql.CQLHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * CQL field handler for the hasreadack field.
 */
public class HasReadAckCQLHandler extends BaseFieldHandler implements
        EqualityFieldHandler<String, V2SearchQueryWrapper> {
    public HasReadAckCQLHandler() {
        super("hasreadack");
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        // Operators outside IN and NOT_IN are rejected by validateSupportedOp before any query is
        // built.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(
                SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN
        )));
        // Each value becomes its own query, and CQLHandler.joinSingleValueQueries combines them.
        // For hasreadack in ("A", "b"), queries are built for "a" and "b".
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, value -> new HasReadAckQuery(convertQuery(value)));
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(
                EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS
        )));
        return V2FieldHandlerHelper.wrapV2Search(new HasReadAckQuery(convertQuery(value)), expressionData);
    }

    protected String convertQuery(String query) {
        // Lower-casing makes "TRUE" and "true" build the same query. A null value would throw
        // NullPointerException here.
        return query.toLowerCase();
    }
}
