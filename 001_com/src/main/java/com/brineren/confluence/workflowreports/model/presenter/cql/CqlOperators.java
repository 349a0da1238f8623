/*
 * Holds the logical operators used to join CQL parts, and the comparison operators with the text
 * each one prints in a condition.
 */
package com.brineren.confluence.workflowreports.model.presenter.cql;

public class CqlOperators {

	public enum LogicalOperators {
		AND, OR
	}

	public enum ComparisonOperators {
		EQUALS("="), IN("IN");

		private final String value;

		ComparisonOperators(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
