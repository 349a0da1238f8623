/*
 * Rejects the current page by returning false as the approve flag to ApprovePageMacro.
 */
package com.brineren.confluence.workflow.macros.actions;

public class RejectPageMacro extends ApprovePageMacro {
    @Override
    protected String getName() {
        return "reject-page";
    }

    @Override
    protected boolean getApproveFlag() {
        return false;
    }
}
