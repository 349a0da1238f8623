/*
 * Runs as a long-running background task that puts one named workflow state on many pieces of
 * content: either every page and blog post of a space or a given set of page IDs. runInternal
 * switches the thread to a stored user and collects the content IDs in one transaction. It then
 * runs setState on batches of 100, each in its own transaction, while reporting on the shared
 * progress object. The updated and errors counters persist across batches; they decide whether the
 * run stops early and which final status is shown. A space-wide run ends by publishing a space
 * initialisation event.
 */
package com.brineren.confluence.ipc.task;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.compatibility.readonlymode.AccessModeServiceWrapper;
import com.brineren.confluence.compatibility.readonlymode.ReadOnlyModeUtils;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateChangeReason;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowStatesInitializationEventImpl;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetStateTask extends ConfluenceAbstractLongRunningTask {

    private UserAccessor userAccessor;

    private TransactionTemplate transactionTemplate;

    private EventPublisher eventPublisher;

    private StateManager stateManager;

    private ApprovalManager approvalManager;

    private PageManager pageManager;

    private WorkflowAccessor workflowAccessor;

    private StateAccessor stateAccessor;

    private SpaceManager spaceManager;

    private AccessModeServiceWrapper accessModeServiceWrapper;

    /**
     * When false, only content with no state yet is changed; when true, content whose latest state
     * differs from stateName is changed as well.
     */
    private boolean override;

    private String stateName;

    /**
     * Set only when the error count passes the limit, and then copied into the progress status.
     */
    private String errorMessage = null;

    private String userName;

    /**
     * Non-null selects whole-space mode, tags changes with SPACE_INITIALISE and triggers the final
     * event; when null, pageIds supplies the content.
     */
    private String spaceKey;

    /**
     * Optional filter: when set, only content whose first workflow with states has this name is
     * changed.
     */
    private String workflowName;

    private Set<Long> pageIds;

    /**
     * Counted across all batches and shown in the status messages.
     */
    private int updated = 0;

    private int errors = 0;

    /**
     * Computed in runInternal from the total content count before the first batch runs.
     */
    private int maxErrorsAllowed = 0;

    public static final int BATCH_SIZE = 100;

    private final Logger log = LoggerFactory.getLogger(SetStateTask.class);


    /**
     * Whole-space run, with no filter on the workflow name.
     */
    public SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher,
                        StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                        StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate,
                        boolean override, String stateName, String spaceKey,
                        AccessModeServiceWrapper accessModeServiceWrapper) {
        this(pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor,
             spaceManager, transactionTemplate, override, stateName, accessModeServiceWrapper);
        this.spaceKey = spaceKey;
    }

    /**
     * Whole-space run limited to content whose first workflow with states is named workflowName.
     */
    public SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher,
                        StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                        StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate,
                        String workflowName, boolean override, String stateName, String spaceKey,
                        AccessModeServiceWrapper accessModeServiceWrapper) {
        this(pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor,
             spaceManager, transactionTemplate, override, stateName, accessModeServiceWrapper);
        this.spaceKey = spaceKey;
        this.workflowName = workflowName;
    }

    /**
     * Run over explicit page IDs with override always true; duplicate IDs collapse in the set, and
     * spaceKey stays null so the ID path is used.
     */
    public SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher,
                        StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                        StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate,
                        String stateName, AccessModeServiceWrapper accessModeServiceWrapper, Long... pageIds) {
        this(pageManager, userAccessor, eventPublisher, stateManager, approvalManager, workflowAccessor, stateAccessor,
             spaceManager, transactionTemplate, true, stateName, accessModeServiceWrapper);
        this.pageIds = new HashSet<Long>();
        for (Long pageId : pageIds) {
            this.pageIds.add(pageId);
        }
    }


    private SetStateTask(PageManager pageManager, UserAccessor userAccessor, EventPublisher eventPublisher,
                         StateManager stateManager, ApprovalManager approvalManager, WorkflowAccessor workflowAccessor,
                         StateAccessor stateAccessor, SpaceManager spaceManager, TransactionTemplate transactionTemplate,
                         boolean override, String stateName, AccessModeServiceWrapper accessModeServiceWrapper) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.eventPublisher = eventPublisher;
        this.stateManager = stateManager;
        this.approvalManager = approvalManager;
        this.workflowAccessor = workflowAccessor;
        this.stateAccessor = stateAccessor;
        this.spaceManager = spaceManager;
        this.transactionTemplate = transactionTemplate;
        this.override = override;
        this.stateName = stateName;
        // Captured on the constructing thread because runInternal uses the name to set the user;
        // setUserName can replace it.
        this.userName = AuthenticatedUserThreadLocal.getUsername();
        this.accessModeServiceWrapper = accessModeServiceWrapper;
    }


    @Override
    protected void runInternal() {

        // set up the user manually and set it on a thread local
        // because this is outside a request
        ConfluenceUser user = userAccessor.getUserByName(userName);
        // Kept so that finally can restore the thread's previous user whatever happens.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        try {
            AuthenticatedUserThreadLocal.set(user);
            // Only IDs leave this transaction; each batch reloads its pages inside its own
            // transaction.
            List<Long> pagesAndBlogs = transactionTemplate.execute(new GetPagesToInitialise(spaceKey, pageIds));
            // Ceiling division: 250 IDs give 2 full batches plus 1 for the remaining 50, so 3.
            int totalBatches = pagesAndBlogs.size() / BATCH_SIZE;
            totalBatches += pagesAndBlogs.size() % BATCH_SIZE > 0 ? 1 : 0;
            int currentBatch = 1;
            progress.setCurrentCount(0);
            progress.setTotalObjects(pagesAndBlogs.size());
            // For example, 250 items allow 25 errors before the run stops.
            maxErrorsAllowed = getMaxNumberOfErrors(pagesAndBlogs.size());

            for (List<Long> pagesSubList : Lists.partition(pagesAndBlogs, BATCH_SIZE)) {
                // Checked before each batch, so read-only mode stops the run between batches; the
                // thrown exception goes to the catch below.
                if (accessModeServiceWrapper.isReadOnlyAccessModeEnabled()) {
                    ReadOnlyModeUtils
                            .throwReadOnlyException(ConfluenceActionSupport.getTextStatic("com.brineren.readonlymode.long.running.task.error"));
                }
                SetStateTransactionCallback tc = new SetStateTransactionCallback(pagesSubList);
                transactionTemplate.execute(tc);
                // setState has already set a failed status once the limit is passed; returning
                // skips the success status, and finally still restores the user.
                if (errors > maxErrorsAllowed) {
                    return;
                }
                progress.setPercentage(currentBatch, totalBatches);
                currentBatch++;
                if (log.isDebugEnabled()) {
                    log.debug("Batch " + currentBatch + " out of " + totalBatches + "successfully completed");
                }
            }

            // Errors within the limit still let the run finish; the status then reports the error
            // count instead of the updated count.
            if (errors == 0) {
                progress.setStatus(
                        ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.completed.ok",
                                new Object[]{pagesAndBlogs.size(), updated})
                );
            } else {
                progress.setStatus(
                        ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init" + ".completed.error",
                                new Object[]{pagesAndBlogs.size(), errors})
                );
            }

            if (log.isDebugEnabled()) {
                log.debug("Workflow Content Properties population task successfully completed");
            }
            progress.setCurrentCount(pagesAndBlogs.size());
            progress.setCompletedSuccessfully(true);

            // The event goes out only for whole-space runs, after every batch has finished.
            if (spaceKey != null) {
                SpaceWorkflowStatesInitializationEvent event =
                        new SpaceWorkflowStatesInitializationEventImpl(getSpace(), stateName, override);
                eventPublisher.publish(event);
            }
        } catch (Exception e) {
            // Any exception, including the read-only one, ends the run at 100% and marked failed,
            // with the message in the status when there is one.
            progress.setPercentage(100);
            if (e.getMessage() != null) {
                progress.setStatus(
                        ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.initialize.error.exception",
                                new Object[]{e.getMessage()}));
                if (log.isDebugEnabled()) {
                    log.debug(
                            ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.initialize.error.exception",
                                    new Object[]{e.getMessage()}));
                }
            } else {
                progress.setStatus(ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.initialize.error"));
                if (log.isDebugEnabled()) {
                    log.debug(ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.initialize.error"));
                }
            }
            progress.setCompletedSuccessfully(false);
        } finally {
            // Restores the user who was on the thread before, which may be null.
            AuthenticatedUserThreadLocal.set(currentUser);
        }

    }

    /**
     * Resolves the content to process and reduces it to IDs, so no loaded entities are carried
     * across transactions.
     */
    private class GetPagesToInitialise implements TransactionCallback<List<Long>> {
        private String spaceKey;
        private Set<Long> pageIds;

        GetPagesToInitialise(String spaceKey, Set<Long> pageIds) {
            this.spaceKey = spaceKey;
            this.pageIds = pageIds;
        }

        @Override
        public List<Long> doInTransaction() {
            List<Long> allPageIds = new ArrayList<>();
            List<AbstractPage> allPages = getAllPages(pageIds, spaceKey);
            for (AbstractPage page : allPages) {
                allPageIds.add(page.getId());
            }
            return allPageIds;
        }
    }

    /**
     * Runs one batch through setState inside a transaction; the return value is unused.
     */
    private class SetStateTransactionCallback implements TransactionCallback {
        private final List<Long> batchPageIds;

        SetStateTransactionCallback(final List<Long> batchPageIds) {
            this.batchPageIds = batchPageIds;
        }

        @Override
        public Object doInTransaction() {
            setState(batchPageIds);
            return null;
        }
    }

    /**
     * Applies the state to each page in the batch. It always returns true, both at the end and
     * after passing the error limit, so callers check the errors field instead.
     */
    public boolean setState(List<Long> batchPageIds) {
        for (Long pid : batchPageIds) {
            AbstractPage page = pageManager.getAbstractPage(pid);
            // Counts every page, including those that are skipped, so the current count matches
            // the number of IDs handled.
            progress.setCurrentCount(progress.getCurrentCount() + 1);

            try {
                PageState s = stateAccessor.getLatestState(page);
                // Acts only on content with no state yet or, with override on, content whose
                // latest state differs; content already in the target state is left alone.
                if (s == null || (override && !s.getState().equals(stateName))) {
                    PageWorkflows pW = workflowAccessor.getWorkflows(page);
                    // Only the first workflow with states is used; content without one is skipped
                    // without being counted as an error.
                    Workflow w = pW != null ? pW.getFirstWorkflowWithStates() : null;

                    if (w == null) {
                        continue;
                    }

                    if (TextUtils.stringSet(workflowName) && !workflowName.equals(w.getName())) {
                        continue;
                    }

                    StatesContainer statesContainer = pW.getStatesContainer();
                    // The state is looked up by name among the page's own states; if none has that
                    // name, the page is skipped.
                    State state = statesContainer.getState(stateName);

                    if (state == null) {
                        continue;
                    }

                    ApprovalCheck check = null;
                    if (state.isFinalState()) {
                        // Need to approve the page, then set the approved version
                        check = approvalManager.approvePage(page, stateManager.getOrCreatePreceedingApproval(state),
                                                            true, "", AuthenticatedUserThreadLocal.get(), true, true,
                                                            true, true);
                    }

                    // Whole-space runs tag the change with SPACE_INITIALISE; ID runs pass no
                    // reason.
                    StateChangeReason reason = spaceKey != null ? StateChangeReason.SPACE_INITIALISE : null;

                    stateManager.setState(pW.getValueStore(), state, true, AuthenticatedUserThreadLocal.get(), "", null,
                                          pW.getReadAck(), reason);

                    // Final approval is recorded only after the state is set, using the check
                    // returned by the earlier approval.
                    if (check != null) {
                        approvalManager.markFinalApproval(page, check);
                    }

                    updated++;
                }
            } catch (Exception e) {
                errors++;
                log.error("", e);
                // Passing the limit marks the task failed and stops this batch; runInternal sees
                // the same count and skips the remaining batches.
                if (errors > maxErrorsAllowed) {
                    String error =
                            ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.error",
                                    new Object[]{errors, updated});
                    log.error(error);
                    setErrorMessage(error);
                    progress.setStatus(errorMessage);
                    progress.setPercentage(100);
                    progress.setCompletedSuccessfully(false);
                    return true;
                }
            }

            // Refreshed after every page, including skipped ones, with processed, total, updated
            // and error counts.
            progress.setStatus(ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.status",
                                       new Object[]{progress.getCurrentCount(), progress.getTotal(), updated, errors}));
        }

        return true;
    }

    /**
     * In space mode pageIds is ignored and the space's pages and blog posts are combined; in ID
     * mode, IDs that no longer resolve to content are dropped.
     */
    private List<AbstractPage> getAllPages(Set<Long> pageIds, String spaceKey) {
        List<AbstractPage> pagesAndBlogs = new ArrayList<AbstractPage>();
        if (spaceKey != null) {
            List<Page> pages = pageManager.getPages(getSpace(), true);
            List<BlogPost> blogs = pageManager.getBlogPosts(getSpace(), true);
            pagesAndBlogs.addAll(pages);
            pagesAndBlogs.addAll(blogs);
        } else {
            for (Long pageId : pageIds) {
                AbstractPage page = pageManager.getAbstractPage(pageId);
                if (page != null) {
                    pagesAndBlogs.add(page);
                }
            }
        }
        return pagesAndBlogs;
    }

    /**
     * Looked up again on each call, both during collection and when the final event is built.
     */
    private Space getSpace() {
        return spaceManager.getSpace(spaceKey);
    }

    /**
     * Formula: if there are more than 50 pages, pages / 10, up to 100 max errors. Else default to 20
     */
    private int getMaxNumberOfErrors(int numberOfPages) {
        int maxErrorsAllowed = numberOfPages > 50 ? numberOfPages / 10 : 20;
        if (maxErrorsAllowed > 100)
            maxErrorsAllowed = 100;
        return maxErrorsAllowed;
    }

    @Override
    public String getName() {
        // Localised task title shown for the long-running task.
        return ConfluenceActionSupport.getTextStatic("com.brineren.workflow.state.init.task-name");
    }

    /**
     * Replaces the user captured at construction; it only takes effect if called before
     * runInternal runs.
     */
    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
