/*
 * Any CQL fragment that renders itself as query text, which lets groups nest parameters and other
 * groups.
 */
package com.brineren.confluence.workflowreports.model.presenter.cql;

public interface CqlPrintable {

	String toCqlString();
}
