/*
 * Handles the CQL field readAckStatus using the same pattern as hasreadack. Each value is
 * lower-cased into a ReadAckStatusQuery, and several values are joined through CQLHandler. The
 * field also supports ordering by a string sort on the readAckStatus search field.
 */
package com.brineren.confluence.readack.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;
import com.brineren.confluence.readack.reports.search.ReadAckStatusQuery;
import com.brineren.confluence.workflow.cql.CQLHandler;

import java.util.HashSet;
import java.util.Set;

public class ReadAckStatusCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {

    protected ReadAckStatusCQLHandler()
    {
        super("readAckStatus", true);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {

        validateSupportedOp(expressionData.getOperator(), new HashSet<SetExpressionData.Operator>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        // For readAckStatus in ("Open", "DONE"), queries are built for "open" and "done" and then
        // combined. Only IN and NOT_IN pass the check above.
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, val -> new ReadAckStatusQuery(convertQuery(val)));
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    protected String convertQuery(String query) {
        // Values are matched in lower case, so callers may use any case. A null value throws
        // NullPointerException.
        return query.toLowerCase();
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        // Only EQUALS and NOT_EQUALS are accepted for a single value.
        validateSupportedOp(expressionData.getOperator(), new HashSet<EqualityExpressionData.Operator>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        return V2FieldHandlerHelper.wrapV2Search(new ReadAckStatusQuery(convertQuery(value)), expressionData);
    }

    public FieldOrder buildOrder(OrderDirection direction) {
        // The sort type is STRING, so results order lexicographically by the indexed value rather
        // than by any status ranking. The CQL direction is translated by
        // V2SearchSortWrapper.convertOrder.
        return new V2SearchSortWrapper(new FieldSort("readAckStatus", SearchSort.Type.STRING, V2SearchSortWrapper.convertOrder(direction)));
    }
}
