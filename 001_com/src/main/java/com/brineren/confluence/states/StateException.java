/*
 * Workflow exception for state errors that carries only a message.
 */
package com.brineren.confluence.states;

import com.brineren.confluence.workflow.WorkflowException;

@SuppressWarnings("serial")
public class StateException extends WorkflowException {
	public StateException(String message) {
		super(message);
	}
}
