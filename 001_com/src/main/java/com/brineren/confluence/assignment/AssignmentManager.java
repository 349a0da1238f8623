package com.brineren.confluence.assignment;

import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Date;

/**
 * Creates an instance of an assignment
 */
public interface AssignmentManager {

	/**
	 * Creates an assignment for the passed assignee and groups list as comma separated values
	 * 
	 * @param assignee the assigned user name
	 * @param groupsList the assigned groups as comma separated values
	 * @param dueDate the due date
	 * @param comment the assignment comment
	 * @return the new assignment
	 * @throws WorkflowException if the user or a group does not exist
	 */
	public Assignment createAssignment( String assignee, String groupsList, Date dueDate, String comment) throws WorkflowException;
}
