/*
 * Holds the constants for a three-state approval workflow and builds that workflow's definition
 * markup from them. The markup takes its state names from the States enum, so changing an enum
 * label also changes the state names in the markup.
 */
package com.brineren.confluence.approvals.utils;

public class ApprovalUtils {
    public static final String APPROVALS_WORKFLOW_NAME = "Simple Approval Workflow";
    public static final String APPROVALS_WORKFLOW_DESCRIPTION = "A Simple Approval Workflow, a page's state can be for 'Review', 'Approved' or 'Rejected'. Only 'Approved' pages are visible to Read-only users.";

    public enum States {
        REVIEW("Review"),
        APPROVED("Approved"),
        REJECTED("Rejected");

        private final String name;

        States(String name){
            this.name=name;
        }
        public String getName() {
            return name;
        }
        /**
         * Returning the display name lets each constant be concatenated directly into the workflow
         * markup, so REVIEW contributes the text Review.
         */
        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Review goes to Approved or Rejected through an approval. Rejected can still be approved, or
     * it returns to Review when the page is updated. Approved is the final state and goes back to
     * Review when the page is updated or its due date expires.
     */
    public static final String SIMPLE_APPROVAL_WORKFLOW = "{workflow:name="+ ApprovalUtils.APPROVALS_WORKFLOW_NAME +"}"
            + "   {description}\n"
            + "       " + ApprovalUtils.APPROVALS_WORKFLOW_DESCRIPTION+"\n"
            + "   {description}\n"
            + "   {state:" + States.REVIEW+"|approved=" + States.APPROVED  + "|rejected=" + States.REJECTED + "|colour=#ffab00}"
            + "       {approval:Review this page|assignable=true|roles=true}"
            + "   {state}"
            + "   {state:" + States.REJECTED + "|approved=" + States.APPROVED + "|updated=" + States.REVIEW + "|colour=#ff5630}"
            + "       {approval:Review this page|assignable=true|roles=true}"
            + "   {state}"
            + "   {state:" + States.APPROVED + "|updated=" + States.REVIEW + "|expired=" + States.REVIEW + "|changeduedate=true|final=true}"
            + "{state}"
            + "   {read-ack}"
            + "{workflow}";
}
