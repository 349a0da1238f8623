/*
 * Indexes Confluence pages that carry a workflow with states, and answers report queries by
 * reading those index fields back. On the write side, extractFields gathers approval, state, task,
 * assignee, timer and due-date data for one page through the workflow, approval, state and
 * activity services. It turns that data into stored, non-analyzed Lucene fields. On the read side,
 * the query methods open the shared ILuceneConnection, walk the terms of per-space vector fields
 * or run a range query over earliestDueDate, and turn the results into names, counts, flags or
 * pages through PageManager. The two sides share only field names and the vector layout: masked
 * names joined by spaces, with state vectors also carrying a one-letter prefix that readers strip.
 */
package com.brineren.confluence.workflow.extractors;

import com.atlassian.bonnie.ILuceneConnection;
import com.atlassian.bonnie.LuceneUtils;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.tasks.model.PageTasks;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.DueDateRecordAware;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.lucene.LuceneHelper;
import com.brineren.confluence.workflowreports.model.WorkflowReportOptions;
import com.brineren.workflow.StateService;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.util.BytesRef;

/**
 * Acts both as the index extractor and as the query API over the fields it writes, so a change to
 * a field name or vector layout in a builder must be matched in the reader method that parses it.
 */
public class ApprovalsExtractorImpl implements Extractor2, ApprovalsExtractor {
    private static final Logger      log = Logger.getLogger(ApprovalsExtractor.class);
    private final ApprovalAccessor   approvalAccessor;
    private final WorkflowAccessor   workflowAccessor;
    private final StateService       stateService;
    private final ActivityManager    activityManager;
    private final ILuceneConnection  luceneConnection;
    private final PageManager        pageManager;

    /**
     * Lower bound for getExpiredPages: epoch zero at second resolution. The bound is exclusive, so
     * a due date of exactly epoch zero is never matched.
     */
    private static final Term        MIN_DATE_TERM = new Term("earliestDueDate",
                                                           DateTools.timeToString(0, DateTools.Resolution.SECOND));
    /**
     * Collector size when getExpiredPages gets a batchSize of zero or less. It is also the most
     * hits TimerSearcher walks in one call, whatever batchSize is.
     */
    private static final int         DOCS_PER_BATCH = 100;

    public ApprovalsExtractorImpl(final ApprovalAccessor approvalAccessor, WorkflowAccessor workflowAccessor,
            StateService stateService, ActivityManager activityManager, ILuceneConnection luceneConnection, PageManager pageManager) {
        this.approvalAccessor = approvalAccessor;
        this.workflowAccessor = workflowAccessor;
        this.stateService = stateService;
        this.activityManager = activityManager;
        this.luceneConnection = luceneConnection;
        this.pageManager = pageManager;
    }

    @Override
    public StringBuilder extractText(Object searchable) {
        // we are using fields
        return new StringBuilder();
    }

    /**
     * Returns null, not an empty list, for anything that is not an AbstractPage, and an empty list
     * for a page with no workflow that has states. Otherwise it adds, in order: approval-check
     * fields, current-state fields, pending approvals, workflow ids, the state vectors, the last
     * modifier's name and the last workflow activity. The marker fields that the count and report
     * queries search on come last.
     */
    @Override
    public Collection<FieldDescriptor> extractFields(final Object searchable) {
        boolean workflowActive = false;
        final ArrayList<FieldDescriptor> fieldList = new ArrayList<FieldDescriptor>();
        if (!(searchable instanceof AbstractPage)) {
            return null;
        }
        final AbstractPage page = (AbstractPage) searchable;
        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows != null && pageWorkflows.getFirstWorkflowWithStates() != null) {
            workflowActive = true;
            // there is a workflow with states assigned to this page
            final PageState pageState = (PageState) stateService.getCurrentState(page);
            // add approval check info
            final List<ApprovalCheck> approvals = approvalAccessor.getLatestApprovalChecksForAnyState(page);
            // Each latest check, from any state, yields one approved, rejected or partial field
            // keyed by the approval id, plus fields for its approvers and still-open assignees.
            for (final ApprovalCheck approval : approvals) {
                String key;
                // Computed once per check because it decides both the outdated flag and whether
                // approvers who already approved are left out of the assignee fields.
                final boolean approvalUpToDate = approval.isCheckUpToDate(page, pageState, true);

                // Approved wins over rejected, and a check that is neither counts as partial, so
                // each check lands in exactly one of the three fields.
                if (approval.isApproved()) {
                    key = "approved";
                } else {
                    if (approval.isRejected(true)) {
                        key = "rejected";
                    } else {
                        key = "partial";
                    }
                }
                // Mark approvals of the current state whose check is no longer up to date as outdated
                if ((pageState == null || pageState.getId() == approval.getStateId()) && approvalUpToDate == false) {
                    fieldList.add(new FieldDescriptor("outdated", ApprovalsExtractor.makeId(approval.getName()),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                }

                fieldList.add(new FieldDescriptor(key, ApprovalsExtractor.makeId(approval.getName()), FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
                fieldList.addAll(getApprovalAssigneesAndApproversFields(approval, approvalUpToDate));
            }
            // The state fields, and everything derived from the state's tasks, assignees, timers
            // and due dates, are written only when a current state exists.
            if (pageState != null) {
                // The state name is lowercased with underscores turned into spaces, e.g. IN_REVIEW
                // becomes "in review". pagestate holds its makeId form and pagestateName the
                // readable form.
                fieldList.add(new FieldDescriptor("pagestate", ApprovalsExtractor.makeId(pageState.getState()
                        .toLowerCase().replaceAll("_", " ")), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                fieldList.add(new FieldDescriptor("pagestateName", pageState.getState().toLowerCase()
                        .replaceAll("_", " "), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                fieldList.add(new FieldDescriptor("statechanged", LuceneUtils.dateToString(pageState.getDate()),
                        FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                if (pageState.getUserName() != null) {
                    fieldList.add(new FieldDescriptor("statechangedby", pageState.getUserName(), FieldDescriptor.Store.YES,
                            FieldDescriptor.Index.NOT_ANALYZED));
                }
                fieldList.addAll(getTaskFields(pageState));
                fieldList.addAll(getTaskAssignees(pageState));
                fieldList.addAll(getAssigneeFields(page.getSpaceKey(), pageState));
                fieldList.addAll(getEarliestDueDateFields(pageState, page));
                fieldList.addAll(getTimersVectorFields(page.getSpaceKey(), pageState.getTimers()));
            }
            // Find pending approvals (approvals defined for the state that have not been checked yet)
            final Set<String> checkedApprovals = new HashSet<String>();

            // The set is keyed by approval name, so a state approval counts as checked when any
            // check with the same name comes back for this state.
            final List<ApprovalCheck> stateCheckedApprovals = approvalAccessor.getLatestApprovalChecks(page, pageState);
            for (ApprovalCheck approval : stateCheckedApprovals) {
                checkedApprovals.add(approval.getName());
            }

            StatesContainer statesContainer = pageWorkflows.getStatesContainer();

            // Approvals the current state defines whose name has no check for that state are
            // written as pending, one field per approval id.
            for (final Approval approval : pageWorkflows.getApprovals(pageState)) {
                if (!checkedApprovals.contains(approval.getName())) {
                    fieldList.add(new FieldDescriptor("pending", ApprovalsExtractor.makeId(approval.getName()),
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                }
            }
            // Writes one workflowid field per id. The state vectors follow only when a states
            // container exists: one copy under the space's key and one under the shared key.
            fieldList.addAll(getWorkflowField(pageWorkflows));
            if (statesContainer != null) {
                // Both copies have the same content. The per-space copy feeds hasStates, and
                // getSpaceStates when a space key is given. The shared copy feeds getSpaceStates
                // when no space key is given.
                fieldList.add(getStateVectorField(page.getSpaceKey(), statesContainer));
                fieldList.add(getStateVectorField(statesContainer));
            }
            ConfluenceUser user = page.getLastModifier();
            if (user != null) {

                // Falls back to the user name when the full name is null or empty.
                String fullName = TextUtils.stringSet(user.getFullName()) ? user.getFullName() : user.getName();
                fieldList.add(new FieldDescriptor("lastModifierDisplayName", fullName, FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
            }

            // Get the last activity date for this page
            Date lastActivityDate = activityManager.getCachedRecentActivityDate(page);
            // The activity date comes from ActivityManager's cache and is stored at second
            // resolution. No field is written when the cache returns null.
            if (lastActivityDate != null) {
                fieldList.add(new FieldDescriptor("lastworkflowactivity", DateTools.dateToString(lastActivityDate,
                        DateTools.Resolution.SECOND), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            }
        }
        // workflowActive is set only inside the branch where getFirstWorkflowWithStates was
        // non-null, so the name lookup below relies on that call still returning a workflow.
        if (workflowActive) {
            // awpadhocworkflowctec holds the page id and awpadhocworkflowspaces the space key.
            // getNumberOfPagesWithWorkflow and getNumberOfSpacesWithWorkflow count the distinct
            // terms in these fields.
            fieldList.add(new FieldDescriptor("awpadhocworkflowctec", page.getIdAsString(), FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED));
            fieldList.add(new FieldDescriptor("awphasworkflow", "true", FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED));
            fieldList.add(new FieldDescriptor("awpadhocworkflowspaces", page.getSpaceKey(),
                    FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            // The first workflow's name is lowercased and stored twice: as an id through makeId
            // and as plain text.
            String workflowName = pageWorkflows.getFirstWorkflowWithStates().getName().toLowerCase();
            final FieldDescriptor workflowNameHash = new FieldDescriptor("workflownamehash",
                    ApprovalsExtractor.makeId(workflowName), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
            fieldList.add(workflowNameHash);
            FieldDescriptor workflowNameField = new FieldDescriptor("workflowname", workflowName, FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED);
            fieldList.add(workflowNameField);
        }
        return fieldList;
    }

    /**
     * A blank or null space key reads the shared states vector, which every page with a states
     * container writes. A set key reads only that space's vector. One character is stripped from
     * each entry to drop the letter prefix that getStateVectorField adds.
     */
    @Override
    public List<String> getSpaceStates(String spaceKey) {
        if (TextUtils.stringSet(spaceKey)) {
            return getVector(LuceneHelper.makeStatesVectorKey(spaceKey), 1);
        } else {
            return getVector(LuceneHelper.getStatesVectorKey(), 1);
        }
    }

    /**
     * Keeps only the requested names that exist in the space's states vector, matched after
     * trimming and ignoring case, and returns the spelling found in the index. Example: " draft"
     * and "DRAFT" against an indexed "Draft" give just ["Draft"]. Passing through a HashSet drops
     * duplicates, but the result order does not follow the input order.
     */
    @Override
    public List<String> getFilteredSpaceStates(final WorkflowReportOptions options) {
        final List<String> fullStatesList = getVector(LuceneHelper.makeStatesVectorKey(options.getSpaceKey()), 1);
        final Set<String> states = new HashSet<String>();

        for (String pageState : options.getStateNames()) {
            String state = fullStatesList.stream().filter(s -> pageState.trim().equalsIgnoreCase(s)).findFirst().orElse(null);
            if (state != null) {
                states.add(state);
            }
        }

        return new ArrayList<String>(states);
    }

    /**
     * Assignee vectors carry no prefix, so nothing is stripped. The leading space that
     * getAssigneesVectorField writes yields an empty first token, which getVector skips because
     * its length is not above zero.
     */
    @Override
    public List<String> getSpaceAssignees(String spaceKey) {
        return getVector(LuceneHelper.makeAssigneesVectorKey(spaceKey), 0);
    }

    /**
     * True as soon as any indexed document has this space's states vector field, which is written
     * for pages whose workflow has a states container.
     */
    @Override
    public boolean hasStates(String spaceKey) {
        String fieldName = LuceneHelper.makeStatesVectorKey(spaceKey);

        return fieldExists(fieldName);
    }

    /**
     * Scans every distinct timers vector value stored under this space's key and returns true on
     * the first timer name equal to Timer.DUE_DATE_TIMERNAME. Index read errors are logged and
     * rethrown as ApprovalsExtractorException with a localized message.
     */
    @Override
    public boolean hasDueDate(final String spaceKey) {
        final String fieldName = LuceneHelper.makeTimersVectorKey(spaceKey);
        boolean flag = (Boolean) luceneConnection.withReader(new ILuceneConnection.ReaderAction() {
            @Override
            public Object perform(IndexReader indexReader) throws IOException {
                try {
                    Fields fields = MultiFields.getFields(indexReader);
                    if (fields != null) {
                        Terms terms = fields.terms(fieldName);
                        if (terms != null) {
                            TermsEnum termsEnum = terms.iterator(null);
                            BytesRef text;
                            while ((text = termsEnum.next()) != null) {
                                // The match ignores case and is made after unmasking spaces. Any
                                // matching name in any space's timers vector field under this name
                                // returns true.
                                for (String timerName : text.utf8ToString().split("\\s")) {
                                    if (LuceneHelper.unmaskSpaces(timerName).equalsIgnoreCase(Timer.DUE_DATE_TIMERNAME)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Error searching for index field: " + fieldName + "in space " + spaceKey
                            + " . Maybe the search index needs to be rebuilt", e);
                    String errorMessage = ConfluenceActionSupport.getTextStatic("com.brineren.workflow.lucene.getFieldVectorError",
                            new Object[]{fieldName});
                    throw new ApprovalsExtractorException(errorMessage, e);
                }

                return false;
            }
        });
        return flag;
    }

    /**
     * Checks only whether any document in the whole index carries the hastasks field, which
     * getTaskFields writes when the current state has at least one task. The answer is the same
     * for every spaceKey.
     */
    @Override
    public boolean hasTasks(String spaceKey) {
        return fieldExists("hastasks");
    }

    /**
     * Collects handles of documents whose earliestDueDate lies after epoch zero and at or before
     * dueDate, then loads the pages behind them. The range works on strings because DateTools
     * strings of one resolution sort in time order, which is why every date on both ends uses
     * SECOND resolution.
     */
    @Override
    public List<AbstractPage> getExpiredPages(Date dueDate, int batchSize) {
        // TimerSearcher fills this inside the search callback. It is a set, so a handle hit twice
        // is loaded once.
        final Set<String> handles = new HashSet<>();
        Term dueDateTerm = new Term("earliestDueDate", dateToString(dueDate));
        TermRangeQuery query = new TermRangeQuery("earliestDueDate", MIN_DATE_TERM.bytes(), dueDateTerm.bytes(), false,
                true);
        final TimerSearcher timerSearcher = new TimerSearcher(query, handles);
        luceneConnection.withSearch(new ILuceneConnection.SearcherAction() {
            @Override
            public void perform(IndexSearcher searcher) throws IOException {
                timerSearcher.perform(searcher, batchSize);
            }
        });
        return getPages(handles);
    }

    /**
     * Counts the distinct terms of the field, stopping at maxResults or when the predicate rejects
     * the next term. Both callers pass Objects::nonNull, so counting otherwise runs to the end of
     * the enumeration. Any failure is logged and counted as 0 rather than thrown.
     */
    private int countOnFieldName(final String fieldName, final Predicate predicate, final int maxResults) {

        return (Integer) luceneConnection.withReader(indexReader -> {
            try {
                int count = 0;
                Fields fields = MultiFields.getFields(indexReader);
                if (fields != null) {
                    Terms terms = fields.terms(fieldName);
                    if (terms != null) {
                        TermsEnum termsEnum = terms.iterator(null);
                        // next() returns null after the last term, and the nonNull predicate turns
                        // that into the stop signal.
                        while (predicate.test(termsEnum.next()) && count < maxResults) {
                            count++;
                        }

                    }
                }
                return count;
            } catch (Exception ex) {
                log.error("Error counting over field name: " + fieldName, ex);
            }
            return 0;
        });
    }

    /**
     * Each page with a workflow stores its own id under this field, so the number of distinct
     * terms is the number of such pages, capped at maxValue.
     */
    @Override
    public int getNumberOfPagesWithWorkflow(int maxValue) {
        return countOnFieldName("awpadhocworkflowctec", Objects::nonNull, maxValue);
    }

    /**
     * Counts distinct space keys under this field, capped at maxValue.
     */
    @Override
    public int getNumberOfSpacesWithWorkflow(int maxValue) {
        return countOnFieldName("awpadhocworkflowspaces", Objects::nonNull, maxValue);
    }

    /**
     * Builds one string of state names in workflow order, each masked and prefixed with a single
     * letter counted up from 'a'. Example: states Draft and Done give "aDraft bDone" after the
     * trim. The prefix is always one character, so getVector with ignoredChars 1 removes it
     * however many states there are.
     */
    private FieldDescriptor getStateVectorField(String spaceKey, StatesContainer statesContainer) {
        StringBuffer sb = new StringBuffer();
        char ix = 'a';
        for (State state : statesContainer.getStates()) {
            String maskedState = LuceneHelper.maskSpaces(state.getName());
            sb.append(' ').append(ix).append(maskedState);
            ix++;
        }
        FieldDescriptor fieldDescriptor = new FieldDescriptor(LuceneHelper.makeStatesVectorKey(spaceKey), sb.toString().trim(),
                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
        return fieldDescriptor;
    }

    /**
     * Uses the same encoding as the per-space variant but stores it under the shared states vector
     * key, which getSpaceStates reads when no space key is given.
     */
    private FieldDescriptor getStateVectorField(StatesContainer statesContainer) {
        StringBuffer sb = new StringBuffer();
        char ix = 'a';
        for (State state : statesContainer.getStates()) {
            String maskedState = LuceneHelper.maskSpaces(state.getName());
            sb.append(' ').append(ix).append(maskedState);
            ix++;
        }
        FieldDescriptor fieldDescriptor = new FieldDescriptor(LuceneHelper.getStatesVectorKey(), sb.toString().trim(),
                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
        return fieldDescriptor;
    }

    /**
     * Each entry is masked and gets a leading space, with no trim and no prefix, so readers split
     * on whitespace and strip nothing.
     */
    private FieldDescriptor getAssigneesVectorField(String spaceKey, List<String> assignees) {
        StringBuffer sb = new StringBuffer();
        for (String assignee : assignees) {
            sb.append(' ').append(LuceneHelper.maskSpaces(assignee));
        }
        FieldDescriptor fieldDescriptor = new FieldDescriptor(LuceneHelper.makeAssigneesVectorKey(spaceKey), sb.toString(),
                FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED);
        return fieldDescriptor;
    }

    /**
     * For each timer, writes its due date under the timer's own field name, and again under the
     * active-timer field name when the timer is active. It also collects the masked name into the
     * space's timers vector that hasDueDate scans. A state without timers yields no fields at all.
     */
    private Collection<FieldDescriptor> getTimersVectorFields(String spaceKey, List<PageStateTimer> timers) {
        ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        if (timers.size() > 0) {
            StringBuffer sb = new StringBuffer();

            for (PageStateTimer timer : timers) {
                Date d = timer.getDueDate();

                String date = dateToString(d);

                fields.add(new FieldDescriptor(LuceneHelper.makeTimerFieldName(timer.getName()), date, FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
                if (timer.isActive()) {
                    fields.add(new FieldDescriptor(LuceneHelper.makeActiveTimerFieldName(timer.getName()), date,
                            FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
                }
                sb.append(' ').append(LuceneHelper.maskSpaces(timer.getName()));
            }
            fields.add(new FieldDescriptor(LuceneHelper.makeTimersVectorKey(spaceKey), sb.toString(), FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED));
        }
        return fields;
    }

    /**
     * Second resolution keeps this format equal to MIN_DATE_TERM and to the earliestDueDate field,
     * so string range comparisons line up.
     */
    private String dateToString(Date date) {
        return DateTools.dateToString(date, DateTools.Resolution.SECOND);
    }

    /**
     * Takes the earliest pending task due date, the earliest pending approval due date and the
     * earliest active timer, and writes their minimum as earliestDueDate, the field
     * getExpiredPages queries. nextexpiration instead takes the earliest timer, active or not.
     * Example: a task due in 10 days, an approval in 5, an active timer in 8 and an inactive timer
     * in 1 give task +10, approval +5, nextexpiration +1 and earliestDueDate +5.
     */
    private Collection<FieldDescriptor> getEarliestDueDateFields(PageState pageState, AbstractPage page) {
        Date earliestDueDate = null;
        Date earliestTaskDueDate = null;
        Date earliestApprovalDueDate = null;
        Date earliestActiveStateExpiration = null;
        Date stateExpiration = null;
        ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

        List<PageTask> pageTasks = pageState.getTasks();
        earliestTaskDueDate = getEarliestDueDate(pageTasks);
        if (earliestTaskDueDate != null) {
            fields.add(new FieldDescriptor("earliestTaskDueDate", DateTools.dateToString(earliestTaskDueDate,
                    DateTools.Resolution.SECOND), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            earliestDueDate = earliestTaskDueDate;
        }

        // Uses checks from any state, the same list extractFields reads, so an untriggered due
        // date on an earlier state's check still counts.
        List<ApprovalCheck> approvals = approvalAccessor.getLatestApprovalChecksForAnyState(page);
        earliestApprovalDueDate = getEarliestDueDate(approvals);
        if (earliestApprovalDueDate != null) {
            fields.add(new FieldDescriptor("earliestApprovalDueDate", DateTools.dateToString(
                    earliestApprovalDueDate, DateTools.Resolution.SECOND), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
            if (earliestDueDate == null || earliestApprovalDueDate.before(earliestDueDate)) {
                earliestDueDate = earliestApprovalDueDate;
            }
        }

        List<PageStateTimer> pageStateTimers = pageState.getTimers();
        // Keeps two running minima in one pass: one over active timers only and one over all
        // timers.
        for (PageStateTimer timer : pageStateTimers) {
            if (timer.isActive()
                    && (earliestActiveStateExpiration == null || earliestActiveStateExpiration.after(timer.getDueDate()))) {
                earliestActiveStateExpiration = timer.getDueDate();
            }
            if (stateExpiration == null || stateExpiration.after(timer.getDueDate())) {
                stateExpiration = timer.getDueDate();
            }
        }

        if (stateExpiration != null) {
            fields.add(new FieldDescriptor("nextexpiration", DateTools.dateToString(stateExpiration,
                    DateTools.Resolution.SECOND), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }
        // Active timers are compared last. An inactive timer never moves earliestDueDate, even
        // when it is the earliest.
        if (earliestActiveStateExpiration != null
                && (earliestDueDate == null || earliestActiveStateExpiration.before(earliestDueDate))) {
            earliestDueDate = earliestActiveStateExpiration;
        }
        if (earliestDueDate != null) {
            // This field is written at second resolution, like the other dates here and the query
            // bound.
            fields.add(new FieldDescriptor("earliestDueDate", DateTools.dateToString(earliestDueDate,
                    DateTools.Resolution.SECOND), FieldDescriptor.Store.YES, FieldDescriptor.Index.NOT_ANALYZED));
        }

        return fields;
    }

    /**
     * Skips records with no current due date and those whose expiry already fired, so such items
     * no longer pull the page into getExpiredPages. Returns null when nothing is left, including
     * for an empty list.
     */
    private Date getEarliestDueDate(List<? extends DueDateRecordAware> dueDateRecords) {
        Date earliestDueDate = null;
        for (DueDateRecordAware dueDateRecord : dueDateRecords) {
            DueDateRecord dueDate = dueDateRecord.getCurrentDueDate();
            if (dueDate != null && !dueDate.isExpiryTriggered()) {
                if (earliestDueDate == null || dueDate.getDueDate().before(earliestDueDate)) {
                    earliestDueDate = dueDate.getDueDate();
                }
            }
        }
        return earliestDueDate;
    }
    /**
     * Writes up to three flags from the task statistics, each only when its count is above zero,
     * so a state with no tasks adds none.
     */
    private Collection<FieldDescriptor> getTaskFields(PageState pageState) {
        ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        PageTasks.Stats stats  = pageState.getPageTasks().getStats();

        if (stats.getTotal() > 0) {
            fields.add(new FieldDescriptor("hastasks", "true", FieldDescriptor.Store.YES,
                FieldDescriptor.Index.NOT_ANALYZED));
        }
        if (stats.getCompleted() > 0) {
            fields.add(new FieldDescriptor("completedtasks", "true", FieldDescriptor.Store.YES,
                FieldDescriptor.Index.NOT_ANALYZED));
        }
        if (stats.getOpen() > 0) {
            fields.add(new FieldDescriptor("activetasks", "true", FieldDescriptor.Store.YES,
                FieldDescriptor.Index.NOT_ANALYZED));
        }
        return fields;

    }

    /**
     * Writes one taskAssignee field per assignee of each task, so a user assigned to two tasks
     * appears twice.
     */
    private Collection<FieldDescriptor> getTaskAssignees(PageState pageState) {
        List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        for (PageTask task : pageState.getPageTasks().get()) {
            for (String assignee : task.getAssigneesUserNames()) {
                fields.add(new FieldDescriptor("taskAssignee", assignee, FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED));
            }
        }

        return fields;
    }

    /**
     * The assignees vector is always written; for an empty list its value is an empty string. One
     * assignee field per name follows.
     */
    private Collection<FieldDescriptor> getAssigneeFields(String spaceKey, PageState pageState) {
        ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        List<String> assignees = pageState.getAllAssignees();

        fields.add(getAssigneesVectorField(spaceKey, assignees));
        for (String userName : assignees) {
            fields.add(new FieldDescriptor("assignee", userName, FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED));
        }

        return fields;
    }

    /**
     * Each approver on the check is written under the approval's own selection field and under
     * approver. Required approvers go to assignee and approvalAssignee, except those who already
     * approved while the check is still up to date. Once the check is outdated, every required
     * approver is listed again.
     */
    private Collection<FieldDescriptor> getApprovalAssigneesAndApproversFields(ApprovalCheck approval, boolean upToDate) {
        List<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        Approver[] approvers = approval.getApprovers();
        HashSet<String> approverNames = new HashSet<String>();
        if (approvers != null) {
            String approvalId = ApprovalsExtractor.makeApprovalSelectionId(approval.getName());
            for (Approver approver : approvers) {
                approverNames.add(approver.getUserName());
                fields.add(new FieldDescriptor(approvalId, approver.getUserName(), FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
                fields.add(new FieldDescriptor("approver", approver.getUserName(), FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
            }
        }
        List<String> assignees = Arrays.asList(approval.getRequiredApprovers());
        if (assignees != null) {
            for (String assignee : assignees) {
                if (approverNames.contains(assignee) && upToDate == true) {
                    // already an approver - ignore. Only add approver who haven't yet approved
                    continue;
                }
                fields.add(new FieldDescriptor("assignee", assignee, FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
                fields.add(new FieldDescriptor("approvalAssignee", assignee, FieldDescriptor.Store.YES,
                        FieldDescriptor.Index.NOT_ANALYZED));
            }
        }
        return fields;
    }

    /**
     * Writes one workflowid field per id; an empty id array writes none.
     */
    private Collection<FieldDescriptor> getWorkflowField(PageWorkflows workflows) {
        ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();
        String[] ids = workflows.getWorkflowIds();
        for (String id : ids) {
            fields.add(new FieldDescriptor("workflowid", id, FieldDescriptor.Store.YES,
                    FieldDescriptor.Index.NOT_ANALYZED));
        }
        return fields;
    }

    /**
     * Reads every distinct stored value of the field and splits each on whitespace. It drops
     * tokens no longer than ignoredChars, cuts ignoredChars leading characters from the rest, then
     * unmasks them. Names keep the order of first appearance as terms are walked in the index's
     * sorted order, and namesSet drops duplicates across pages. Errors are logged and rethrown as
     * ApprovalsExtractorException.
     */
    private List<String> getVector(final String fieldName, final int ignoredChars) {
        final List<String> allNames = new ArrayList<String>();
        final Set<String> namesSet = new HashSet<String>();
        luceneConnection.withReader(new ILuceneConnection.ReaderAction() {
            @Override
            public Object perform(IndexReader indexReader) throws IOException {
                try {
                    Fields fields = MultiFields.getFields(indexReader);
                    if (fields != null) {
                        Terms terms = fields.terms(fieldName);
                        if (terms != null) {
                            TermsEnum termsEnum = terms.iterator(null);
                            BytesRef text;
                            while ((text = termsEnum.next()) != null) {
                                String indexedText = text.utf8ToString();
                                if (TextUtils.stringSet(indexedText)) {
                                    for (String indexedState : indexedText.split("\\s")) {
                                        // With ignoredChars 1, a lone prefix letter or an empty
                                        // token from a leading space is skipped rather than
                                        // becoming an empty name.
                                        if (indexedState.length() > ignoredChars) {
                                            String state = LuceneHelper.unmaskSpaces(indexedState.substring(ignoredChars));
                                            if (!namesSet.contains(state)) {
                                                allNames.add(state);
                                                namesSet.add(state);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Error searching for index field: " + fieldName + ". Maybe the search index needs to be rebuilt", e);
                    String errorMessage = ConfluenceActionSupport.getTextStatic("com.brineren.workflow.lucene.getFieldVectorError",
                            new Object[]{fieldName});
                    throw new ApprovalsExtractorException(errorMessage, e);
                }
                // The callback's return value is ignored; results leave through allNames.
                return null;
            }
        });
        return allNames;
    }


    /**
     * True when the merged field list of the index contains the name, meaning at least one
     * document was indexed with that field. Exceptions from the reader are not caught here.
     */
    private boolean fieldExists(final String fieldName) {
        boolean flag = (Boolean) luceneConnection.withReader(new ILuceneConnection.ReaderAction() {
            @Override
            public Object perform(IndexReader indexReader) throws IOException {
                Fields fields = MultiFields.getFields(indexReader);
                if (fields != null) {
                    Iterator<String> it = fields.iterator();
                    while (it.hasNext()) {
                        String field = it.next();
                        if (field.equals(fieldName)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return flag;
    }


    /**
     * Turns each handle into a page by parsing the digits after its last hyphen as the page id,
     * e.g. a handle ending in -12345 loads page 12345. Handles that fail to parse are skipped with
     * a warning, and ids with no page are skipped silently, so the list can be shorter than the
     * set.
     */
    private List<AbstractPage> getPages(Set<String> handles) {
        List<AbstractPage> pages = new ArrayList<AbstractPage>(handles.size());

        for (String handle : handles) {
            try {
                long id = Long.parseLong(handle.substring(handle.lastIndexOf("-") + 1));
                AbstractPage page = pageManager.getAbstractPage(id);
                if (page != null) {
                    pages.add(page);
                }
            } catch (Exception e) {
                log.warn("invalid handle :" + handle);
            }
        }
        return pages;
    }

    /**
     * Runs the expired-page query on the searcher lent by withSearch and adds qualifying handles
     * to the set it shares with getExpiredPages.
     */
    private class TimerSearcher {
        private final TermRangeQuery query;
        private final Set<String> handles;

        private TimerSearcher(TermRangeQuery query, Set<String> handles) {
            this.query = query;
            this.handles = handles;
        }

        public void perform(IndexSearcher searcher, int batchSize) throws IOException {
            // Keeps the top hits up to batchSize, or up to DOCS_PER_BATCH when batchSize is zero
            // or negative.
            TopScoreDocCollector collector = TopScoreDocCollector.create(batchSize > 0 ? batchSize : DOCS_PER_BATCH, true);
            searcher.search(query, collector);

            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            int i = 0;
            for (ScoreDoc hit : hits) {
                Document document = searcher.doc(hit.doc);
                if (document != null) {
                    String id = document.get("handle");
                    if (id != null && !handles.contains(id)) {
                        // Documents typed CHANGE are left out, so only hits of other document
                        // types add handles.
                        if (!"CHANGE".equals(document.get("confluence-document-type"))) {
                            handles.add(id);
                        } 
                    }
                }
                // don't process more than DOCS_PER_BATCH in one go
                if (++i >= DOCS_PER_BATCH) {
                    // This is reached after DOCS_PER_BATCH hits even when batchSize asked for
                    // more, and the remaining hits are dropped.
                    log.warn("exceeded max batch size");
                    break;
                }
            }
        }
    }
}
