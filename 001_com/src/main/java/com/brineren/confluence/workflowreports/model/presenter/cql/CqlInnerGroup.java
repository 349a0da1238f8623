package com.brineren.confluence.workflowreports.model.presenter.cql;

/**
 * Wraps the group in parentheses so it can nest under another group's operator.
 */
public class CqlInnerGroup extends CqlGroup {

	@Override
	public String toCqlString() {
		return "(" + super.toCqlString() + ")";
	}
}
