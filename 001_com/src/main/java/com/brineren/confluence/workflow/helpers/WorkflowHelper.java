package com.brineren.confluence.workflow.helpers;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.opensymphony.util.TextUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;

import org.apache.log4j.Category;

/**
 * Some helper functionality to deal with Workflow objects.
 */
public class WorkflowHelper extends ConfluenceActionSupport {
    private static final long serialVersionUID = -5519454432385377565L;

    private static final Category log = Category.getInstance(WorkflowHelper.class);

    /**
     * Action Param to check for approval
     */
    public static final String APPROVAL_ID_PARAM = "approvalId";
 
    private static final String APPROVALLINE_FLAG = "com.comlaatech.approvalline";


    public WorkflowHelper() {
    }

    /**
     * @param page Target page
     * @return empty string
     */
    @HtmlSafe
    public String include(final AbstractPage page) {
        // Same as include(page, null), so approvals and messages are not hidden. The result is
        // always empty.
        return include(page, null);
    }
 
   /**
     * Page status; always empty.
     * 
     * @param page The page
     * @param siteRoot The site root
     * @return empty string
     */
    @HtmlSafe
    public String pageStatus(final AbstractPage page, final String siteRoot) {
       return "";
    }

    /**
     * Page status; always empty.
     * 
     * @param page The page
     * @param siteRoot The site root
     * @param releasedView Whether the released view is shown
     * @return empty string
     */
    @HtmlSafe
    public String pageStatus(final AbstractPage page, final String siteRoot, final boolean releasedView) {
        return "";
    }

    /**
     * The vm-template include method, with approvals and messages shown.
     * 
     * @param page The page whose content + workflow is included
     * @param mode The exact mode to render containers
     * @return The rendered content
     */
    @HtmlSafe
    public String include(final AbstractPage page, final String mode) {
        // Approvals and messages are not hidden, and the result is always empty.
        return include(page, mode, false, false);
    }

    /**
     * The main worker for the vm-template include method.
     * 
     * @param page The page whose content + workflow is included
     * @param mode The exact mode to render containers
     * @param hideApprovals If approvals should not be rendered
     * @param hideMessages If message lists should not be rendered
     * @return empty string
     */
    @HtmlSafe
    public String include(final AbstractPage page, final String mode,
                                                   final boolean hideApprovals,
                                                   final boolean hideMessages) {
        return "";
    }

   /**
    * Returns the approval id stored on the current request, or 0 when there is no action context,
    * no parameter map, no value or an empty value. Any other failure also gives 0. For example
    * "12" gives 12, while "abc" logs an error and gives 0.
    */
   public static int getApprovalIdFromActionParams()
   {
      int approvalId = 0;

      if (ActionContext.getContext() != null && ActionContext.getContext().getParameters() != null)
      {
            // The id is read from a request attribute, so whatever sets it must do so before this
            // call.
            String pApprovalId = (String)ServletActionContext.getRequest().getAttribute(WorkflowHelper.APPROVAL_ID_PARAM);
            if (TextUtils.stringSet(pApprovalId))
            {
               try
               {
                  // A value that is not an integer is caught below and logged, and the method goes
                  // on to return 0.
                  approvalId = Integer.parseInt(pApprovalId);
                  return approvalId;
               }
               catch(Exception e)
               {
                  log.error("Invalid approval id " + pApprovalId);
               }
            } 
      }

      return approvalId;
   }

}
