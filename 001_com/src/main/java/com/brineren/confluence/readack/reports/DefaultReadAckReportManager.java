/*
 * Builds one page of a report listing the pages where a user still has a pending read
 * acknowledgement. It searches all the user's pending records, newest due date first, then keeps a
 * record's page only if the user can view it, it is the current version and a workflow with a read
 * acknowledgement is applied. The kept ids set the pagination total, and a single window of them
 * is turned into report entries. The start of that window comes from the request's startIndex
 * parameter, and the window is 20 pages wide.
 */
package com.brineren.confluence.readack.reports;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckPageStatus;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckSearchFilter;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.model.ReadAckReport;
import com.brineren.confluence.readack.reports.model.ReadAckReportEntry;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.util.pagination.PaginationSupport;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultReadAckReportManager implements ReadAckReportManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultReadAckReportManager.class);
    /**
     * Fixed page size for the user report, so one report shows at most 20 entries.
     */
    public static final int USER_REPORT_PAGE_SIZE = 20;

    private final ReadAckManager readAckManager;
    private final PageManager pageManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final PermissionManager permissionManager;
    private final WorkflowAccessor workflowAccessor;

    public DefaultReadAckReportManager(
            ReadAckManager readAckManager,
            @ComponentImport PageManager pageManager,
            ReadAckRecordAccessor readAckRecordAccessor,
            @ComponentImport PermissionManager permissionManager,
            WorkflowAccessor workflowAccessor) {

        this.readAckManager = readAckManager;
        this.pageManager = pageManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.permissionManager = permissionManager;
        this.workflowAccessor = workflowAccessor;
    }

    @Override
    public ReadAckReport createUserPendingReadAcksReport(ConfluenceUser user, HttpServletRequest request) {

        PaginationSupport<ReadAckReportEntry> paginationSupport = new PaginationSupport<>(USER_REPORT_PAGE_SIZE);
        paginationSupport.setStartIndex(getStartIndexFromRequest(request));

        ReadAckSearchCriteria searchCriteria = new ReadAckSearchCriteria();
        searchCriteria.setStatus(ReadAckStatusType.UserStatusType.PENDING);
        searchCriteria.setUserKey(user.getKey().getStringValue());

        // A LinkedHashMap keeps insertion order, so the results sort by due date descending first
        // and use creation time ascending only to break ties.
        LinkedHashMap<String, String> orderBy = new LinkedHashMap<>();
        orderBy.put("DUE_DATE_TIMESTAMP", "DESC");
        orderBy.put("CREATION_TIMESTAMP", "ASC");
        List<BaseReadAckRecord> userTotalRecords = readAckRecordAccessor.search(searchCriteria, new ReadAckSearchFilter(-1, 0, orderBy));

        // The total is counted after filtering, so pages the user cannot view or that lack a read
        // acknowledgement workflow are left out of the page count as well as the entries.
        List<Long> validPageIds = getValidPageIds(userTotalRecords, user);
        paginationSupport.setTotal(validPageIds.size());
        if (log.isDebugEnabled()) {
            log.debug("Total number of user pending read assignments: {}", validPageIds);
        }
        ReadAckReport report = new ReadAckReport(paginationSupport);
        // getRequestURI returns only the path without the query string, and the URL here ends with
        // a question mark.
        report.setUrl(request.getRequestURI()+"?");
        List<ReadAckReportEntry> entries = getEntries(paginationSupport, validPageIds);
        report.setEntries(entries);

        return report;
    }

    /**
     * Walks only the current window of the filtered ids. With startIndex 40, page size 20 and 45
     * ids, it reads subList(40, 45) and yields at most five entries.
     */
    private List<ReadAckReportEntry> getEntries(PaginationSupport<ReadAckReportEntry> paginationSupport, List<Long> allowedPageIds) {
        List<ReadAckReportEntry> entries = new ArrayList<>();
        int fromIndex = paginationSupport.getStartIndex();
        int toIndex = paginationSupport.getStartIndex() + paginationSupport.getPageSize();
        try {
           // A start index that is negative or past the list's size makes subList throw. The outer
           // catch logs this and returns the entries built so far, which here is an empty list.
           List<Long> subList = allowedPageIds.subList(fromIndex, Math.min(toIndex, allowedPageIds.size()));
            for (Long pageId : subList) {
                AbstractPage page = this.pageManager.getPage(pageId);
                // A page can disappear between filtering and this lookup; a null result is
                // skipped, so a window can hold fewer entries than the total suggests.
                if (page != null) {
                    try {
                        ReadAckPageStatus pageStatus = this.readAckManager.getPageStatus(page, true, true);
                        // The status carries the due date as a Long. It is turned into a Date only
                        // when present, so an entry can have a null due date.
                        Date dueDate = pageStatus.getDueDate()!=null?new Date(pageStatus.getDueDate()):null;
                        entries.add(new ReadAckReportEntry(page, page.getSpace().getName(), dueDate, pageStatus.getPageStatus().toString()));
                    } catch (ReadAckException e) {
                        // A failure for one page only drops that entry; the loop goes on with the
                        // remaining ids.
                        log.error("Can't get ReadAck status for page {}", page.getTitle(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("An error happened while applying pagination", e);
        }
        return entries;
    }

    /**
     * Keeps the search order and adds one id per record, so two records for the same page give
     * that id twice.
     */
    private List<Long> getValidPageIds(List<BaseReadAckRecord> userRecords, ConfluenceUser user) {
        List<Long> validPageIds = new ArrayList<>();
        for (BaseReadAckRecord record : userRecords) {
            AbstractPage page = pageManager.getPage(record.getPageId());
            // Because && short-circuits, the workflow check runs only for pages that exist and
            // that the user may view, so it never receives a null page.
            if (isAllowed(page, user) && isWorkflowWithReadAckApplied(page)) {
                validPageIds.add(record.getPageId());
            }
        }
        return validPageIds;
    }

    private boolean isWorkflowWithReadAckApplied(AbstractPage page) {

        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // All three conditions must hold. The page needs workflow data, at least one workflow, and
        // a read acknowledgement setting.
        return pageWorkflows != null && !pageWorkflows.getWorkflows().isEmpty() && pageWorkflows.getReadAck() != null;

    }

    private boolean isAllowed(AbstractPage page, ConfluenceUser user) {
        // isCurrent keeps out pages that are not the current version, even when the user has view
        // permission on them.
        return  page != null && permissionManager.hasPermission(user, Permission.VIEW, page) && page.isCurrent();
    }

    /**
     * A missing startIndex or one that is not a number gives 0. For example, "20" gives 20 and
     * "abc" gives 0 after logging an error.
     */
    private int getStartIndexFromRequest(HttpServletRequest request) {
        String startIndex = request.getParameter("startIndex");
        if (startIndex == null) return 0;
        try {
            return Integer.parseInt(startIndex);
        } catch (NumberFormatException e) {
            log.error("invalid start index");
            return 0;
        }
    }
}
