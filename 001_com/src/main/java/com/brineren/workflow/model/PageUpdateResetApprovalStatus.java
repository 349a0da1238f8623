/*
 * Enum of three constants with no fields or methods of its own.
 */
package com.brineren.workflow.model;

public enum PageUpdateResetApprovalStatus
{
    DEFAULT, RESET, IGNORE
}
