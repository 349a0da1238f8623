package com.brineren.confluence.workflow;

import java.util.List;

/**
 * These limits are declared here: 50 roles per space and 30 characters per role. Nothing in this
 * interface enforces them.
 */
public interface ApprovalRolesManager {
	
	public static final int MAX_SPACE_APPROVAL_ROLES = 50;
	
	public static final int MAX_APPROVAL_ROLES_CHARS = 30;
	
	/**
	 * Returns the current approval roles (as a collection of strings) or 
	 * their default value
	 * @param spaceKey 
	 */
	public List<String> getApprovalRoles(String spaceKey);

	/**
	 * The approval roles of the space as the stored JSON array text ("[]" when none).
	 */
	public String retrieveApprovalRoles(String spaceKey);
	
	/**
	 * Takes raw text, while updateApprovalRoles takes a list and declares WorkflowException.
	 */
	public void replaceApprovalRoles(String spaceKey, String text);
	
	/**
	 * Updates the approval roles to the passed list of strings
	 * @param spaceKey
	 * @param roles
	 * @throws WorkflowException
	 */
	public void updateApprovalRoles(String spaceKey, List<String> roles) throws WorkflowException;
	
	/**
	 * Remove all roles for this space and reset back to default setting.
	 */
	public void removeApprovalRoles(String spaceKey);
	
}
