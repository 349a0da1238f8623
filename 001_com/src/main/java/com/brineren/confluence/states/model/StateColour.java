/*
 * Defines three default state colours as hex strings and checks whether a given colour counts as a
 * default.
 */
package com.brineren.confluence.states.model;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum StateColour {

    BLUE("#4a6785"),
    YELLOW("#FFAB00"),
    GREEN("#14892c");

    public final String value;

    StateColour(String value) {
		this.value = value;
	}

    public String getValue() {
		return value;
	}

	/**
	 * Case-sensitive check. In a workflow with a final state, final states default to green and
	 * the others to yellow; in a workflow without one, every state defaults to blue.
	 */
	public static boolean isDefaultStateColour(String testColour, boolean isFinalState, boolean workflowHasFinalState) {
		if (workflowHasFinalState && isFinalState && GREEN.getValue().equals(testColour)) {
            return true;
        }
        if (workflowHasFinalState && !isFinalState && YELLOW.getValue().equals(testColour)) {
            return true;
        }
        return !workflowHasFinalState && BLUE.getValue().equals(testColour);
	}

	/**
	 * Matches any of the three values ignoring case, so "#ffab00" counts; blank or null input does
	 * not.
	 */
	public static boolean isDefaultColor(String value) {
		if (StringUtils.isBlank(value)) {
			return false;
		}
		return Arrays.stream(values()).anyMatch(action -> action.getValue().equalsIgnoreCase(value));
	}
}
