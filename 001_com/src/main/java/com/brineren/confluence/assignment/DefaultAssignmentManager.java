/*
 * Validates a requested assignee and comma-separated group list against Confluence's user and
 * group stores, then builds an Assignment recorded as made by the current thread's authenticated
 * user at the current time. Validation fails fast with a WorkflowUserException that carries a
 * message key and the offending name.
 */
package com.brineren.confluence.assignment;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultAssignmentManager implements AssignmentManager {

	private final UserAccessor userAccessor;
	private final GroupManager groupManager;

	public DefaultAssignmentManager(@ComponentImport UserAccessor userAccessor, @ComponentImport GroupManager groupManager){
		this.userAccessor = userAccessor;
		this.groupManager = groupManager;
	}
	
	@Override
	public Assignment createAssignment(String assignee, String groupsList, Date dueDate, String comment) throws WorkflowException {
		// Records whether at least one valid user or group was found, and is read only after the
		// group checks.
		boolean assigned = false;
	    
	    // Assignment validation (if provided)
	    if(StringUtils.isNotBlank(assignee)) {
	      if (userAccessor.getUserByName(assignee) == null) {
	        throw new WorkflowUserException("brineren.awp.tasks.error.user-name", assignee);
	      }

	      assigned = true;
	    }
	    
	    // Selected groups validation
	    if(StringUtils.isNotBlank(groupsList)) {
	      
	      for (String s : MiscUtils.splitAndTrim(groupsList)) {
	        // Any exception from the group lookup, not only a missing group, is reported as the
	        // group-name error for that entry, so the caller sees a user-facing message.
	        try {
	          if (groupManager.getGroup(s) == null) {
	            throw new Exception();
	          }
	        } catch (Exception e) {
	          throw new WorkflowUserException("brineren.awp.tasks.error.group-name", s);
	        }

	        assigned = true;
	      }

	      // Reached when groupsList is non-blank but yields no entries and no assignee was given,
	      // and then the user-name error is raised with that blank assignee.
	      if (!assigned) {
	        throw new WorkflowUserException("brineren.awp.tasks.error.user-name", assignee);
	      }
	    }
	    
	    Assignment assignment = new Assignment(AuthenticatedUserThreadLocal.getUsername(), new Date(), assignee, null, groupsList, dueDate);
	    assignment.setComment(comment);
	    return assignment;
	}

}
