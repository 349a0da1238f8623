/*
 * Signals Read and Acknowledge failures as a WorkflowException subtype, passing message and cause
 * straight to the parent constructors.
 */
package com.brineren.confluence.readack;

import com.brineren.workflow.WorkflowException;

/**
 * General Read and Acknowledge errors
 * 
 */
public class ReadAckException extends WorkflowException {

	public ReadAckException(String message){
		super(message);
	}
	
	public ReadAckException(String message, Throwable throwable){
		super(message,throwable);
	}
	
	public ReadAckException(Throwable throwable){
		super(throwable);
	}
	
}
