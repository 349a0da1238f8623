/*
 * Joins any number of CQL parts into one condition string with a single logical operator, which is
 * AND unless changed. Null parts are dropped, and an empty group prints an empty string.
 */
package com.brineren.confluence.workflowreports.model.presenter.cql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CqlGroup implements CqlPrintable {

	private final List<CqlPrintable> cqlElements = new ArrayList<>();
	private CqlOperators.LogicalOperators joinOperator = CqlOperators.LogicalOperators.AND;

	public CqlGroup addCqlElement(CqlPrintable cqlElement) {
		if (cqlElement != null) {
			cqlElements.add(cqlElement);
		}
		return this;
	}

	public CqlGroup joinOperator(CqlOperators.LogicalOperators cqlOperator) {
		this.joinOperator = cqlOperator;
		return this;
	}

	@Override
	public String toCqlString() {
		// For example, parts a and b joined with OR give "a OR b". No parentheses are added, so
		// nesting needs the inner-group subclass.
		return cqlElements.stream()
				.map(CqlPrintable::toCqlString)
				.collect(Collectors.joining(" " + joinOperator.name() + " "));
	}
}
