// Stand-in for the host type com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper:
// turns the query of a CQL clause into the wrapped search query, negated for !=/NOT IN, and joins several
// queries with OR.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.querylang.fields.expressiondata.ExpressionData;

import java.util.Collections;
import java.util.Set;

public final class V2FieldHandlerHelper {

    private V2FieldHandlerHelper() {
    }

    public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, ExpressionData expressionData) {
        if (expressionData != null && expressionData.isNegated()) {
            return new V2SearchQueryWrapper(new BooleanQuery(null, null, Collections.singleton(query)));
        }
        return new V2SearchQueryWrapper(query);
    }

    public static SearchQuery orIfNecessary(Set<? extends SearchQuery> queries) {
        if (queries.size() == 1) {
            return queries.iterator().next();
        }
        return new BooleanQuery(null, queries, null);
    }
}
