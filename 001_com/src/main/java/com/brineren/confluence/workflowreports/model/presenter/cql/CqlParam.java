/*
 * Prints one CQL comparison: a single value becomes an equality against a quoted literal, and a
 * list becomes an IN over quoted, comma-separated literals. The quoting is done once, in the
 * constructor.
 */
package com.brineren.confluence.workflowreports.model.presenter.cql;

import java.util.List;
import java.util.stream.Collectors;

public class CqlParam implements CqlPrintable {

	private final String fieldName;
	private final CqlOperators.ComparisonOperators operator;
	private final String value;

	public CqlParam(String fieldName, String value) {
		this.fieldName = fieldName;
		this.value = "\"" + escape(value) + "\"";
		this.operator = CqlOperators.ComparisonOperators.EQUALS;
	}

	public CqlParam(String fieldName, List<String> values) {
		this.fieldName = fieldName;
		this.operator = CqlOperators.ComparisonOperators.IN;
		// For example, values a and b"c give ("a","b\"c"); each value is escaped before the quotes
		// are added around and between them.
		this.value = "(\"" + values.stream().map(CqlParam::escape).collect(Collectors.joining("\",\"")) + "\")";
	}

	// Escapes backslashes and quotes so a value cannot break out of its quoted CQL literal
	private static String escape(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public String toCqlString() {
		return fieldName + " " + operator.getValue() + " " + value;
	}
}
