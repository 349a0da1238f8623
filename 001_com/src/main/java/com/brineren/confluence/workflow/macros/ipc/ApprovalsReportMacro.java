/*
 * Builds a sorted, paged list of page approvals for a space and passes it through the render
 * context params instead of rendering markup. execute reads the macro parameters and asks
 * WorkflowReportManager for a report capped at MAX_ENTRIES. It sorts the report's entries with the
 * inner PageApprovalsComparator and slices them by start and count. It turns each kept entry into
 * an attribute map, then stores the slice, the requested approval name, all approval names and the
 * total entry count under the IPC_ keys. The comparator reaches the outer userAccessor and caches
 * full names for as long as one execute call's sort runs.
 */
package com.brineren.confluence.workflow.macros.ipc;

import com.brineren.confluence.util.pagination.PaginationSupport;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.macros.actions.IpcMacro;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.confluence.workflowreports.model.WorkflowReport;
import com.brineren.confluence.workflowreports.model.WorkflowReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.WorkflowReportSortEnum;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ApprovalsReportMacro
        extends IpcMacro
{
    private static final Logger log = Logger.getLogger(ApprovalsReportMacro.class);

    /**
     * Used both as the report's entry limit and as the page size given to PaginationSupport.
     */
    private static final int MAX_ENTRIES = 500;

    private static final String PARAM_SPACEKEY = "spacekey";
    private static final String PARAM_APPROVALNAME = "approval";
    private static final String PARAM_FILTER = "filter";
    private static final String PARAM_START = "start";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_SORT = "sort";
    private static final String PARAM_REVERSE = "reverse";

    private static final String SORT_APPROVED_DATE = "date";
    private static final String SORT_TITLE = "title";
    private static final String SORT_UPDATED = "updated";
    private static final String SORT_APPROVER = "approver";

    /**
     * Keys of the render context params that this macro fills; ApprovalsNamesMacro writes
     * IPC_APPROVALS_NAMES as well.
     */
    public static final String IPC_APPROVAL_NAME = "approvalname";
    public static final String IPC_APPROVALS_NAMES = "approvalsnames";
    public static final String IPC_APPROVAL_CHECKS = "approvalschecks";
    public static final String IPC_APPROVALS_COUNT = "approvalsCount";

    private UserAccessor userAccessor;
    private WorkflowReportManager workflowReportManager;
    private WorkflowConfigurationManager workflowConfigurationManager;

    protected String getName()
    {
        return "approvals-report";
    }

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext renderContext)
            throws MacroException
    {
        checkRunMode(renderContext);

        String spaceKey = (String) parameters.get(PARAM_SPACEKEY);
        String approvalName = (String) parameters.get(PARAM_APPROVALNAME);
        String filter = (String) parameters.get(PARAM_FILTER);
        // NumberUtils.toInt yields 0 for a missing or unparsable value, so no start means the
        // first entry and no count means all entries (see below).
        int start = NumberUtils.toInt((String) parameters.get(PARAM_START));
        int count = NumberUtils.toInt((String) parameters.get(PARAM_COUNT));
        // Only "true", in any letter case, gives -1; every non-tie result of the comparator is
        // multiplied by this factor, which flips the order.
        int reverseFactor = Boolean.TRUE.toString().equalsIgnoreCase((String) parameters.get(PARAM_REVERSE)) ? -1 : 1;

        if (!TextUtils.stringSet(spaceKey))
        {
            throw new MacroException("spaceKey not set");
        }

        String sort = (String) parameters.get(PARAM_SORT);
        // A missing or unknown sort value, and "date" itself, keep the date sort.
        int sortType = PageApprovalsComparator.SORT_BY_DATE;

        if (SORT_TITLE.equalsIgnoreCase(sort))
        {
            sortType = PageApprovalsComparator.SORT_BY_TITLE;
        }
        else if (SORT_UPDATED.equalsIgnoreCase(sort))
        {
            sortType = PageApprovalsComparator.SORT_BY_UPDATED;
        }
        else if (SORT_APPROVER.equalsIgnoreCase(sort))
        {
            sortType = PageApprovalsComparator.SORT_BY_APPROVER;
        }

        // Passes both the requested space key and the space key of the page being rendered.
        WorkflowReportOptions options = new WorkflowReportOptions(
                spaceKey,
                getPage(renderContext).getSpaceKey(),
                WorkflowReportSortEnum.getDefault(),
                MAX_ENTRIES);

        WorkflowReport report = workflowReportManager.createReport(options, new PaginationSupport(MAX_ENTRIES));
        List<Approval> approvals = (List<Approval>) report.getApprovals();
        List<WorkflowReportEntry> results = report.getEntries();

        // Sorts the list returned by getEntries in place.
        Collections.sort(results, new PageApprovalsComparator(sortType, reverseFactor));

        // A count of 0 means "to the end of the list".
        if (count == 0)
        {
            count = results.size();
        }

        // End index is clamped to the list size: with 120 results, start 100 and count 50,
        // elements is min(150, 120) = 120, so entries 100 to 119 are kept. If start is at or past
        // the size, the loop does not run and the slice is empty.
        int elements = (start + count) > results.size() ? results.size() : (start + count);
        List<Map> response = new ArrayList<Map>(elements);

        for (int i = start; i < elements; i++)
        {
            Map attributes = makeEntryAttributes(results.get(i));
            response.add(attributes);
        }

        List<String> approvalNames = new ArrayList<String>(approvals.size());
        for (Approval approval : approvals)
        {
            approvalNames.add(approval.getName());
        }

        renderContext.getParams().put(IPC_APPROVAL_CHECKS, response);
        renderContext.getParams().put(IPC_APPROVAL_NAME, approvalName);
        renderContext.getParams().put(IPC_APPROVALS_NAMES, approvalNames);
        // Holds the size of the whole sorted list, not of the slice, so a reader can tell how many
        // entries exist beyond the current page.
        renderContext.getParams().put(IPC_APPROVALS_COUNT, new Integer(results.size()));

        // An empty string, so the macro adds no visible output at its position.
        return "";
    }

    /**
     * Every map has "pageId". The approval keys appear only when the entry has an approval, and
     * they describe the first element of getRecentApprovers(), so that list must not be empty.
     * "approvalUpToDate" is stored as the string "true" or "false".
     */
    private Map makeEntryAttributes(WorkflowReportEntry entry)
    {
        HashMap map = new HashMap();

        AbstractPage page = entry.getPage();
        map.put("pageId", page.getIdAsString());

        DecoratedApprovalCheck approvalCheck = entry.getApproval();

        if (approvalCheck != null)
        {
            map.put("approvalComment", approvalCheck.getRecentApprovers().get(0).getComment());
            map.put("approvalDate", approvalCheck.getRecentApprovers().get(0).getDate());
            map.put("approvalUserLink", approvalCheck.getRecentApprovers().get(0).getUserLink());
            map.put("approvalApprovedPageLink", approvalCheck.getApprovedPageLink());
            map.put("approvalUpToDate", Boolean.toString(approvalCheck.isUpToDate()));
        }

        return map;
    }

    /**
     * Date and updated sorts put newer entries first, while title and approver sorts are
     * ascending; a reverseFactor of -1 flips each of them. Equal keys return 0 whatever the
     * factor.
     */
    private class PageApprovalsComparator implements Comparator
    {
        public final static int SORT_BY_DATE = 1;
        public final static int SORT_BY_TITLE = 2;
        public static final int SORT_BY_UPDATED = 3;
        public static final int SORT_BY_APPROVER = 4;


        private int sortType;
        private int reverseFactor;
        /**
         * Maps a user name to the full name found for it. It lives only as long as this
         * comparator, which execute creates anew for each call.
         */
        private Map userNames;

        public PageApprovalsComparator(int sortType, int reverseFactor)
        {
            this.sortType = sortType;
            this.userNames = new HashMap();
            this.reverseFactor = reverseFactor;
        }

        public int compare(Object entry1, Object entry2)
        {
            WorkflowReportEntry object1 = (WorkflowReportEntry) entry1;
            WorkflowReportEntry object2 = (WorkflowReportEntry) entry2;

            switch (sortType)
            {
                case SORT_BY_TITLE:
                    // Both titles are lower-cased first, so "apple" sorts before "Banana" even
                    // though plain compareTo would put upper case first.
                    return object1.getPage().getTitle().toLowerCase().compareTo(object2.getPage().getTitle().toLowerCase()) * reverseFactor;

                case SORT_BY_UPDATED:
                    long updated1 = object1.getPage().getLastModificationDate().getTime();
                    long updated2 = object2.getPage().getLastModificationDate().getTime();

                    // A larger time means a newer page: with updated1 = 2000 and updated2 = 1000
                    // the result is -1, so entry 1 goes first.
                    if (updated2 < updated1)
                    {
                        return -1 * reverseFactor;
                    }
                    else if (updated2 > updated1)
                    {
                        return 1 * reverseFactor;
                    }
                    else
                    {
                        return 0;
                    }

                case SORT_BY_APPROVER:
                    DecoratedApprovalCheck approval1 = object1.getApproval();
                    DecoratedApprovalCheck approval2 = object2.getApproval();

                    // Entries are compared by full name, not by login. A user that cannot be found
                    // maps to "", so that entry sorts first in ascending order.
                    String lastApprover1;
                    // without an approval, fall back to the page's last modifier
                    if(approval1 != null)
                    {
                        lastApprover1 = getUserName(approval1.getRecentApprovers().get(0).getUserName());
                    }
                    else
                    {
                        lastApprover1 = getUserName(object1.getPage().getLastModifierName());
                    }

                    String lastApprover2;
                    if(approval2 != null)
                    {
                        lastApprover2 = getUserName(approval2.getRecentApprovers().get(0).getUserName());
                    }
                    else
                    {
                        lastApprover2 = getUserName(object2.getPage().getLastModifierName());
                    }
                    
                    // Unlike the title sort, this compareTo is case-sensitive.
                    return lastApprover1.compareTo(lastApprover2) * reverseFactor;


                case SORT_BY_DATE:
                default:
                    DecoratedApprovalCheck approvalCheck1 = object1.getApproval();
                    DecoratedApprovalCheck approvalCheck2 = object2.getApproval();

                    // Falls back to the last modification date when there is no approval, so
                    // unapproved pages are placed among approved ones by edit time.
                    long date1;

                    if (approvalCheck1 != null)
                    {
                        date1 = approvalCheck1.getTime().getTime();
                    }
                    else
                    {
                        date1 = object1.getPage().getLastModificationDate().getTime();
                    }

                    long date2;

                    if (approvalCheck2 != null)
                    {
                        date2 = approvalCheck2.getTime().getTime();
                    }
                    else
                    {
                        date2 = object2.getPage().getLastModificationDate().getTime();
                    }

                    // Same newest-first rule as the updated sort, applied to the chosen dates.
                    if (date2 < date1)
                    {
                        return -1 * reverseFactor;
                    }
                    else if (date2 > date1)
                    {
                        return 1 * reverseFactor;
                    }
                    else
                    {
                        return 0;
                    }
            }
        }

        /**
         * Checks the cache first. On a miss it asks userAccessor once and stores the result,
         * storing "" for an unknown user, so later comparisons of the same name skip the lookup.
         */
        private String getUserName(String userName)
        {
            String fullName = (String) userNames.get(userName);
            if (fullName != null)
            {
                return fullName;
            }
            else
            {
                ConfluenceUser user = userAccessor.getUserByName(userName);
                if (user == null)
                {
                    fullName = "";
                }
                else
                {
                    fullName = user.getFullName();
                }

                userNames.put(userName, fullName);

                return fullName;
            }
        }
    }

    /**
     * Injected by setter; getUserName needs it whenever the approver sort is used.
     */
    public void setUserAccessor(UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }

    /**
     * Injected by setter; execute calls it to build every report.
     */
    public void setWorkflowReportManager(WorkflowReportManager workflowReportManager)
    {
        this.workflowReportManager = workflowReportManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }
}
