/*
 * Handles the CQL field awphasworkflow, building HasWorkflowQuery search queries for IN, NOT IN, =
 * and !=; other operators are rejected. Each value is lower-cased before it reaches the query, so
 * "TRUE" and "true" produce the same query text.
 */
package com.brineren.confluence.workflow.cql;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.brineren.confluence.workflowreports.search.HasWorkflowQuery;

import java.util.HashSet;
import java.util.Set;

public class HasWorkflowCQLHandler extends BaseFieldHandler implements EqualityFieldHandler<String, V2SearchQueryWrapper> {

	protected HasWorkflowCQLHandler() {
		super("awphasworkflow");
	}

	@Override
	public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
		validateSupportedOp(expressionData.getOperator(), new HashSet<>(Set.of(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN)));

		// Each distinct raw value is lower-cased and wrapped in its own query, and CQLHandler
		// combines the queries with OR.
		SearchQuery query = CQLHandler.joinSingleValueQueries(values, (cVal) -> new HasWorkflowQuery(convertQuery(cVal)));
		return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
	}


	@Override
	public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
		validateSupportedOp(expressionData.getOperator(), new HashSet<>(
								Set.of(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS)));

		// For awphasworkflow = "True", the query receives "true"; != gets the same query, with the
		// operator applied through the expression data.
		return V2FieldHandlerHelper.wrapV2Search(new HasWorkflowQuery(convertQuery(value)), expressionData);
	}

	/**
	 * Lower-cases with the JVM default locale; the method is protected, so a subclass can replace
	 * this normalisation.
	 */
	protected String convertQuery(String query) {
		return query.toLowerCase();
	}
}
