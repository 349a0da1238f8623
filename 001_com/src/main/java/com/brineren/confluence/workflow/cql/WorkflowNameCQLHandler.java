/*
 * Maps CQL conditions on workflow name to search queries and to a sort order. Every value is
 * lowercased before it becomes a WorkflowNameQuery, so matching does not depend on the case the
 * user typed. Sorting uses the separate "workflowname" field rather than the name this handler
 * registers with.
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
import com.brineren.confluence.workflowreports.search.WorkflowNameQuery;

import java.util.HashSet;
import java.util.Set;

public class WorkflowNameCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {

    protected WorkflowNameCQLHandler() {
        super("workflownamehash", true);
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        this.validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));
        // Each value in the set is converted and wrapped on its own, and the helper then joins
        // these single-value queries. The IN or NOT_IN operator stays in the expression data
        // handed to the wrapper.
        SearchQuery query = CQLHandler.joinSingleValueQueries(values, (value) -> {
            return new WorkflowNameQuery(this.convertQuery(value));
        });
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    /**
     * Lowercases with the default locale, so "Review" becomes "review"; a null value throws
     * NullPointerException. Both build methods go through this method, so an override changes the
     * normalization for both.
     */
    protected String convertQuery(String query) {
        return query.toLowerCase();
    }

    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        this.validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));
        return V2FieldHandlerHelper.wrapV2Search(new WorkflowNameQuery(this.convertQuery(value)), expressionData);
    }

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        return new V2SearchSortWrapper(new FieldSort("workflowname", SearchSort.Type.STRING, V2SearchSortWrapper.convertOrder(direction)));
    }
}
