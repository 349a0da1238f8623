package com.brineren.confluence.workflowreports.model.presenter.cql;

/**
 * Wraps the group in parentheses so it can nest under another group's operator.
 */
public class CqlInnerGroup extends CqlGroup {

	@Override
	public String toCqlString() {
		return "(" + super.toCqlString() + ")";
	}

	/**
	 * Puts a given query's condition in parentheses, so it can follow another condition's AND; an
	 * ORDER BY stays after them, e.g. "a OR b order by title" gives "(a OR b) order by title".
	 */
	public static String ofCondition(String cql) {
		return cql.replaceFirst("(?is)^(.*?)(\\s+order\\s+by\\s.*)?$", "($1)$2");
	}
}
