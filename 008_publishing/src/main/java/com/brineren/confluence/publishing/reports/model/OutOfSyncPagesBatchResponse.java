/*
 * Carries one batch of out-of-sync page results, with an optional message, the next index and the
 * space size; Jackson leaves out null or empty fields.
 */
package com.brineren.confluence.publishing.reports.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class OutOfSyncPagesBatchResponse {
    public List<OutOfSyncAbstractPage> results;
    public int nextIndex;
    public int spaceSize;

	public String message;

	public OutOfSyncPagesBatchResponse(String message) {
		this.message = message;
		// Every constructor that takes arguments sets nextIndex to -1. The no-argument one leaves
		// it at the int default 0, with the list and message null.
		this.nextIndex = -1;
	}

	public OutOfSyncPagesBatchResponse(List<OutOfSyncAbstractPage> results) {
		this.results = results;
		this.nextIndex = -1;
	}

	public OutOfSyncPagesBatchResponse(String message, List<OutOfSyncAbstractPage> results ) {
		this.results  = results ;
		this.message = message;
		this.nextIndex = -1;
	}

    public OutOfSyncPagesBatchResponse() {
	}
}
