/*
 * Collects a count per workflow state in insertion order; adding a state again replaces its count
 * but keeps its place.
 */
package com.brineren.confluence.workflowreports.model.stats;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentStatsReport {

	private final Map<String, Integer> states = new LinkedHashMap<>();

	public void addStateCount(String state, int count) {
		states.put(state, count);
	}

	public Map<String, Integer> getStates() {
		return states;
	}
}
