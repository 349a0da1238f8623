package com.brineren.confluence.workflowcontainer.model;

/**
 * Whether approving or rejecting needs a comment.
 */
public enum RequireApprovalComment
{
    OPTIONAL, REQUIRE
}
