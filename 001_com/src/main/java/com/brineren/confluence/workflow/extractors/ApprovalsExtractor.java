/*
 * Builds search-index fields for Confluence pages that run a workflow with states, so pages can be
 * found by approval outcome, state, tasks, timers, assignees and workflow. extractFields is the
 * only entry that adds fields: it reads the page's workflows, current state and latest approval
 * checks, then calls private helpers that each return a list of fields to append. Every field it
 * adds is stored and not analyzed. Along the way it queues state and workflow-name tasks on the
 * shared queue service. An exception inside the main block is logged, and the fields gathered
 * before it are still returned.
 */
package com.brineren.confluence.workflow.extractors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.queue.GaldalinQueueService;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.Constants;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.brineren.confluence.workflow.stateRepository.task.StateRepositoryQueueTask;
import com.brineren.confluence.workflow.workflowNamesRepository.task.WorkflowNamesRepositoryQueueTask;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.search.LuceneHelper;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApprovalsExtractor implements Extractor2 {

    private static final Logger log = LoggerFactory.getLogger(ApprovalsExtractor.class);
    private final ApprovalAccessor approvalAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final StateService stateService;
    private final ActivityManager activityManager;
    private final AttachmentManager attachmentManager;
    private final GaldalinQueueService galdalinQueueService;

    public ApprovalsExtractor(ApprovalAccessor approvalAccessor,
                              WorkflowAccessor workflowAccessor,
                              StateService stateService,
                              ActivityManager activityManager,
                              @ComponentImport AttachmentManager attachmentManager,
                              GaldalinQueueService galdalinQueueService) {
        this.approvalAccessor = approvalAccessor;
        this.workflowAccessor = workflowAccessor;
        this.stateService = stateService;
        this.activityManager = activityManager;
        this.attachmentManager = attachmentManager;
        this.galdalinQueueService = galdalinQueueService;
    }

    /**
     * Always returns an empty builder, so this extractor adds no full-text content, only the
     * fields from extractFields.
     */
    @Override
    public StringBuilder extractText(final Object searchable)
    {
        return new StringBuilder();
    }



    /**
     * Returns null rather than an empty list for anything that is not an AbstractPage; pages
     * without a workflow with states get an empty list.
     */
    @Override
    public Collection<FieldDescriptor> extractFields(final Object searchable)
    {
        // Set only inside the workflow branch, so the workflow-identity fields at the end are
        // added only for pages with a workflow that has states.
        boolean workflowActive = false;
        ArrayList<FieldDescriptor> fieldList = new ArrayList<>();
        if(!(searchable instanceof AbstractPage))
            return null;

        AbstractPage page = (AbstractPage) searchable;


        // Called before the try block, so an exception from the accessor here is not caught by the
        // logging handler below.
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        try {

            if (pageWorkflows != null && pageWorkflows.getFirstWorkflowWithStates()!=null) {
                workflowActive = true;
                // May be null; every state-specific step below checks for that before using it.
                PageState pageState = (PageState) stateService.getCurrentState(page);
                // Checks from any state are indexed here, while the list read further down through
                // getLatestApprovalChecks is used only to decide which approvals are still
                // pending.
                List<ApprovalCheck> approvalChecks = approvalAccessor.getLatestApprovalChecksForAnyState(page);

                for (ApprovalCheck approvalCheck : approvalChecks) {
                    boolean approvalUpToDate = approvalCheck.isCheckUpToDate(page, pageState, true, attachmentManager);
                    String key;
                    // Order sets the precedence: a check that reports approved is indexed as
                    // approved even if it would also count as rejected; anything neither approved
                    // nor rejected becomes partial.
                    if (approvalCheck.isApproved()) {
                        key = "approved";
                    } else if (approvalCheck.isRejected(true)) {
                        key = "rejected";
                    } else {
                        key = "partial";
                    }

                    // An approval is outdated when there is no current state or it belongs to the current state,
                    // and the check is no longer up to date with the page
                    if ((pageState == null || pageState.getId() == approvalCheck.getStateId()) && !approvalUpToDate) {
                        // The field name is the status ("outdated", "approved", ...) and the value
                        // is the Constants.makeId form of the approval name, so one page can carry
                        // several values per status.
                        fieldList.add(new FieldDescriptor("outdated", Constants.makeId(approvalCheck.getName()),
                                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                    }

                    fieldList.add(new FieldDescriptor(key, Constants.makeId(approvalCheck.getName()),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

                    // Approvers, plus the assignees still expected to act on this approval
                    fieldList.addAll(getApprovalAssigneesAndApproversFields(approvalCheck, approvalUpToDate, pageState));
                }

                // The state, task, assignee, due-date and timer helpers all dereference the state,
                // so they are only called when a current state exists.
                if (pageState != null) {
                    // The state name is lowercased and underscores become spaces, so "IN_REVIEW"
                    // gives "in review"; pagestate stores the makeId form of that text and
                    // pagestateName the text itself.
                    fieldList.add(new FieldDescriptor("pagestate", Constants.makeId(pageState.getState().toLowerCase().replaceAll("_"," ")),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                    fieldList.add(new FieldDescriptor("pagestateName", pageState.getState().toLowerCase().replaceAll("_"," "),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                    // The state change date goes through the milliseconds converter, whereas the
                    // other dates in this class use luceneDateToSeconds.
                    fieldList.add(new FieldDescriptor("statechanged", LuceneHelper.luceneDateToMilliSeconds(pageState.getDate()),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                    if (pageState.getPerformer() != null) {
                        fieldList.add(new FieldDescriptor("statechangedby", pageState.getPerformer(),
                                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                    }
                    fieldList.addAll(getTaskFields(pageState));
                    fieldList.addAll(getTaskAssignees(pageState));
                    fieldList.addAll(getAssigneeFields(page.getSpaceKey(), pageState));
                    fieldList.addAll(getEarliestDueDateFields(pageState, page));
                    fieldList.addAll(getTimersVectorFields(page.getSpaceKey(), pageState.getTimers()));
                }

                // Collects names of the latest checks so an approval that already has a check of
                // the same name is not reported as pending.
                Set<String> checkedApprovals = new HashSet();
                final List<ApprovalCheck> stateCheckedApprovals = approvalAccessor.getLatestApprovalChecks(page);
                for (final ApprovalCheck approval : stateCheckedApprovals) {
                    checkedApprovals.add(approval.getName());
                }

                // Find approvals that still need to be checked
                StatesContainer statesContainer = pageWorkflows.getStatesContainer();
                // With a null state the approvals come from getApprovals(null); each approval
                // whose name has no check gets a "pending" field.
                for (final Approval approval : pageWorkflows.getApprovals(pageState)) {
                    if (!checkedApprovals.contains(approval.getName())) {
                        fieldList.add(new FieldDescriptor("pending", Constants.makeId(approval.getName()),
                                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                    }
                }

                fieldList.addAll(getWorkflowField(pageWorkflows));

                // The state repository task is queued only when the workflows expose a states
                // container.
                if(statesContainer!=null)
                    galdalinQueueService.addTask("state-repository-queue", new StateRepositoryQueueTask(statesContainer, page.getSpaceKey()));

                ConfluenceUser user = page.getLastModifier();
                if (user != null) {
                    // Falls back to the user name when the full name is null, empty or whitespace.
                    String fullName = StringUtils.isNotBlank(user.getFullName()) ? user.getFullName() : user.getName();
                    fieldList.add(new FieldDescriptor("lastModifierDisplayName", fullName, FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                }

                // The field is added only when the activity manager returns a cached date; it is
                // stored in seconds.
                Date lastActivityDate = activityManager.getCachedRecentActivityDate(page);

                if (lastActivityDate != null)
                    fieldList.add(new FieldDescriptor("lastworkflowactivity", LuceneHelper.luceneDateToSeconds(lastActivityDate),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            }



            // These fields mark the page as having a workflow and record its id, space and
            // workflow name.
            if(workflowActive){
                fieldList.add(new FieldDescriptor("awpadhocworkflowctec", page.getIdAsString(),
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

                fieldList.add(new FieldDescriptor("awphasworkflow", "true",
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

                fieldList.add(new FieldDescriptor("awpadhocworkflowspaces", page.getSpaceKey(),
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                // The lowercased name of the first workflow with states feeds the hashed field,
                // the plain field and the queued names task, so all three stay in the same case.
                String workflowName =pageWorkflows.getFirstWorkflowWithStates().getName().toLowerCase();
                fieldList.add(new FieldDescriptor("workflownamehash", Constants.makeId(workflowName),
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

                fieldList.add(new FieldDescriptor("workflowname", workflowName,
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                galdalinQueueService.addTask("state-repository-queue", new WorkflowNamesRepositoryQueueTask(workflowName));

            }
        } catch (Exception ex) {
            // The whole stack trace is logged as text; the method then returns whatever fields
            // were added before the failure.
            log.error("Error extracting fields: " + ExceptionUtils.getStackTrace(ex));
        }


        return fieldList;
    }

    /**
     * Takes the caller's timer list as non-null; an empty list yields no fields at all, not even
     * an empty vector.
     */
    private Collection<FieldDescriptor> getTimersVectorFields(String spaceKey, List<PageStateTimer> timers) {
        ArrayList<FieldDescriptor> fields = new ArrayList<>();

        if (!timers.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (PageStateTimer timer : timers) {
                Date d = timer.getDueDate();
                // Each timer gets a field named from its own name holding its due date in seconds,
                // and active timers get a second field under the active-timer name with the same
                // date.
                String date = LuceneHelper.luceneDateToSeconds(d);

                fields.add(new FieldDescriptor(
                        LuceneHelper.makeTimerFieldName(timer.getName()),
                        date,
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));

                if (timer.isActive()) {
                    fields.add(new FieldDescriptor(
                            LuceneHelper.makeActiveTimerFieldName(timer.getName()),
                            date,
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                }
                // Every name is prefixed with a space, so timers "A" and "B" give " A B" after
                // maskSpaces; the leading space is always present.
                sb
                        .append(' ')
                        .append(LuceneHelper.maskSpaces(timer.getName()));
            }

            // The vector field name is derived from the space key, so each space's timers are
            // indexed under their own key.
            fields.add(new FieldDescriptor(
                    LuceneHelper.makeTimersVectorKey(spaceKey),
                    sb.toString(),
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }
        return fields;
    }

    /**
     * Combines task due dates and timers: earliestTaskDueDate uses tasks only, nextexpiration uses
     * every timer whether active or not, and earliestDueDate is the earlier of the task date and
     * the earliest active timer. Example: task due on the 10th, active timer on the 8th, inactive
     * timer on the 5th give earliestTaskDueDate 10th, nextexpiration 5th and earliestDueDate 8th.
     */
    private Collection<FieldDescriptor> getEarliestDueDateFields(PageState pageState, AbstractPage page) {
        Date earliestDueDate = null;
        Date earliestActiveStateExpiration = null;
        Date stateExpiration = null;

        ArrayList<FieldDescriptor> fields = new ArrayList<>();

        List<PageTask> pageTasks = pageState.getTasks();
        Date earliestTaskDueDate = getEarliestDueDate(pageTasks);

        if (earliestTaskDueDate != null) {
            fields.add(new FieldDescriptor("earliestTaskDueDate",
                    LuceneHelper.luceneDateToSeconds(earliestTaskDueDate),
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            earliestDueDate = earliestTaskDueDate;
        }

        List<PageStateTimer> pageStateTimers = pageState.getTimers();
        for (PageStateTimer timer : pageStateTimers) {
            // The comparisons use strict after, so among timers with equal due dates the first one
            // in the list is kept.
            if (timer.isActive()
                        && (earliestActiveStateExpiration == null || earliestActiveStateExpiration.after(timer.getDueDate()))) {
                earliestActiveStateExpiration = timer.getDueDate();
            }
            if ((stateExpiration == null || stateExpiration.after(timer.getDueDate()))) {
                stateExpiration = timer.getDueDate();
            }
        }

        if (stateExpiration != null) {
            fields.add(new FieldDescriptor("nextexpiration",
                    LuceneHelper.luceneDateToSeconds(stateExpiration),
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }

        if (earliestActiveStateExpiration != null) {
            if ((earliestDueDate == null || earliestActiveStateExpiration.before(earliestDueDate))) {
                earliestDueDate = earliestActiveStateExpiration;
            }
        }
        if (earliestDueDate != null) {
            fields.add(new FieldDescriptor("earliestDueDate",
                    LuceneHelper.luceneDateToSeconds(earliestDueDate),
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }

        return fields;
    }

    /**
     * Skips records with no current due date and records whose expiry has already been triggered.
     * While no date has been found yet, a record's date is taken even if it is null, which leaves
     * the search open for the next record; returns null when nothing qualifies.
     */
    private Date getEarliestDueDate(List<? extends DueDateRecordAware> dueDateRecords) {
        Date earliestDueDate = null;
        for (DueDateRecordAware dueDateRecord : dueDateRecords) {
            DueDateRecord dueDate = dueDateRecord.getCurrentDueDate();
            if (dueDate != null
                    && !dueDate.isExpiryTriggered()
                    && (earliestDueDate == null
                        || (dueDate.getDueDate() != null && dueDate.getDueDate().before(earliestDueDate)))) {
                earliestDueDate = dueDate.getDueDate();
            }
        }
        return earliestDueDate;
    }

    /**
     * Adds up to three flag fields with value "true" from the task statistics; counts of zero add
     * nothing, so absence of a field means none.
     */
    private Collection<FieldDescriptor> getTaskFields(PageState pageState) {
        ArrayList<FieldDescriptor> fields = new ArrayList<>();

        PageTasks.Stats stats = pageState.getPageTasks().getStats();
        if (stats.getTotal() > 0) {
            fields.add(new FieldDescriptor("hastasks", "true",
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }
        if (stats.getCompleted() > 0) {
            fields.add(new FieldDescriptor("completedtasks", "true",
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }
        if (stats.getOpen() > 0) {
            fields.add(new FieldDescriptor("activetasks", "true",
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }
        return fields;
    }

    /**
     * One taskAssignee field per task whose current assignment has a non-blank assignee; tasks
     * assigned to the same user add repeated values.
     */
    private Collection<FieldDescriptor> getTaskAssignees(PageState pageState) {
        List<FieldDescriptor> fields = new ArrayList<>();

        for (PageTask task : pageState.getPageTasks().get()) {
            String assignee = task.getCurrentAssignment() == null ? null : task.getCurrentAssignment().getAssignee();
            if (StringUtils.isNotBlank(assignee)) {
                fields.add(new FieldDescriptor("taskAssignee", assignee,
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            }
        }
        return fields;
    }


    /**
     * Builds the same space-prefixed, masked format as the timer vector, e.g. ["a b","c"] becomes
     * " " + mask("a b") + " c"; an empty list still yields a field with an empty value.
     */
    private FieldDescriptor getAssigneesVectorField(String spaceKey, List<String> assignees) {
        StringBuilder sb = new StringBuilder();
        for (String assignee : assignees) {
            sb
                    .append(' ')
                    .append(LuceneHelper.maskSpaces(assignee));
        }
        return new FieldDescriptor(LuceneHelper.makeAssigneesVectorKey(spaceKey), sb.toString(),
                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
    }

    /**
     * The assignees vector field is added even when the state has no assignees, followed by one
     * plain assignee field per name.
     */
    private Collection<FieldDescriptor> getAssigneeFields(String spaceKey, PageState pageState) {
        ArrayList<FieldDescriptor> fields = new ArrayList<>();

        List<String> assignees = pageState.getAllAssignees();

        fields.add(getAssigneesVectorField(spaceKey, assignees));

        for (String userName : assignees) {
            fields.add(new FieldDescriptor("assignee", userName,
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }

        return fields;
    }

    /**
     * Each approver is indexed twice, under the per-approval selection field name and under the
     * generic approver field. Required approvers are then indexed as assignees unless the list is
     * empty, or the check is approved and belongs to a state other than the current one.
     */
    private Collection<FieldDescriptor> getApprovalAssigneesAndApproversFields(ApprovalCheck approval, boolean upToDate, PageState pageState) {
        List<FieldDescriptor> fields = new ArrayList<>();
        Approver[] approvers = approval.getApprovers();
        Set<String> approverNames = new HashSet<>();
        if (approvers != null) {
            String approvalId = Constants.makeApprovalSelectionId(approval.getName());
            for (Approver approver : approvers) {
                approverNames.add(approver.getPerformer());
                fields.add(new FieldDescriptor(approvalId, approver.getPerformer(),
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                fields.add(new FieldDescriptor("approver", approver.getPerformer(),
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            }
        }


        List<String> assignees = Arrays.asList(approval.getRequiredApprovers());
        if (assignees.isEmpty() || (approval.isApproved() && isNotLastApproval(approval, pageState))) {
            return fields;
        }

        for (String assignee : assignees) {
            // A required approver who already acted is skipped only while the check is up to date;
            // with required [a, b], approver a and upToDate true only b is indexed, but with
            // upToDate false both a and b are.
            if (approverNames.contains(assignee) && upToDate) {
                continue;
            }
            fields.add(new FieldDescriptor("assignee", assignee,
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            fields.add(new FieldDescriptor("approvalAssignee", assignee,
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }

        return fields;
    }


    /**
     * False when there is no current state, so an approved check on a page without a state still
     * lists its outstanding assignees.
     */
    private boolean isNotLastApproval(ApprovalCheck approval, PageState pageState) {
        return pageState != null && pageState.getId() != approval.getStateId();
    }

    /**
     * One workflowid field per id the workflows report, in the order returned.
     */
    private Collection<FieldDescriptor> getWorkflowField(PageWorkflows workflows) {
        ArrayList<FieldDescriptor> fields = new ArrayList<>();
        String[] ids = workflows.getWorkflowIds();
        for (String id : ids) {
            fields.add(new FieldDescriptor("workflowid", id,
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }
        return fields;
    }

}
