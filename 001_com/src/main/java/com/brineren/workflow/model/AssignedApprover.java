/*
 * An assignment that is also an approvable action, adding no members.
 */
package com.brineren.workflow.model;

public interface AssignedApprover extends Assignment, ApprovableAction
{
}
