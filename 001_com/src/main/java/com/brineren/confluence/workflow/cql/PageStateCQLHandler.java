/*
 * Handles the CQL field pagestate. Filters build PageStateQuery search queries from lower-cased
 * state names, for IN, NOT IN, = and != only. Ordering by the field sorts on the separate
 * pagestateName index field as a string.
 */
package com.brineren.confluence.workflow.cql;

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
import com.brineren.confluence.workflowreports.search.PageStateQuery;

import java.util.HashSet;
import java.util.Set;

public class PageStateCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {

    protected PageStateCQLHandler() {
        // The second argument marks the field as orderable, which buildOrder below serves.
        super("pagestate", true);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));

        // Duplicates are removed on the raw values before lower-casing, and the per-state queries
        // are then combined with OR.
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, (cVal) -> new PageStateQuery(convertQuery(cVal)));
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }


    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(
                Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)
        ));

        // For pagestate = "In Review" the query receives "in review"; != wraps that same query,
        // with the operator taken from the expression data.
        return V2FieldHandlerHelper.wrapV2Search(new PageStateQuery(convertQuery(value)), expressionData);
    }

    /**
     * Uses the JVM default locale; a subclass can override this to change how state names are
     * normalised before matching.
     */
    protected String convertQuery(String query) {
        return query.toLowerCase();
    }

    @Override
    public FieldOrder buildOrder(OrderDirection orderDirection) {
        // Sorting uses pagestateName, not the lower-cased value used for matching. It is a STRING
        // sort in the direction converted from the CQL order direction.
        return new V2SearchSortWrapper(new FieldSort(
                "pagestateName", SearchSort.Type.STRING, V2SearchSortWrapper.convertOrder(orderDirection)
        ));
    }

}
