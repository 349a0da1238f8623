/*
 * Lets a space administrator clear the workflow history of every page and blog post in one space
 * as a background task, and reports progress through the task's progress object. The request
 * method creates the inner task, hands it to the long-running task manager and publishes a
 * cleared-history event. The task collects the space's content ids and processes them in
 * fixed-size batches, each in its own transaction, counting successes, validation failures and
 * errors in fields shared across batches. It stops early once errors pass a threshold derived from
 * the page count, and otherwise clears the space roles history before writing a final status.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.brineren.confluence.service.ClearWorkflowHistoryService;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.events.admin.SpaceWorkflowHistoryClearedEventImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * These class-level annotations cover every action method here, so the form view is blocked in
 * read-only mode and needs secure administrator confirmation, just like the method that starts the
 * task.
 */
@ReadOnlyAccessBlocked
@WebSudoRequired
public class ClearWorkflowHistoryAction extends AbstractSpaceAction implements SpaceAware {

    @ComponentImport
    private PageManager pageManager;

    @ComponentImport
    private TransactionalHostContextAccessor transactionalHostContextAccessor;

    @ComponentImport
    private LongRunningTaskManager longRunningTaskManager;

    @ComponentImport
    private EventPublisher eventPublisher;

    @ComponentImport
    private AccessModeService accessModeService;

    private ClearWorkflowHistoryService clearWorkflowHistoryService;

    /**
     * Set only by doClearWorkflowHistory, so getTaskId only has a value after that method has run
     * in the same action instance.
     */
    private LongRunningTaskId longRunningTaskId;

    /**
     * Each batch gets its own transaction. For example, 250 ids are processed as batches of 100,
     * 100 and 50.
     */
    public static final int BATCH_SIZE = 100;

    /**
     * Exposed to the view through getDocoUrl.
     */
    private String docoUrl = "https://docs.example/doc/spaceclearhistory/6JjR6Q";

    /**
     * Only renders the confirmation view. No clearing starts here.
     */
    public String clearWorkflowHistory() {
        return SUCCESS;
    }

    /**
     * The event is published as soon as the task is handed to the manager, not when it finishes,
     * so it is sent even if the task later fails or stops on too many errors.
     */
    public String doClearWorkflowHistory() {


        LongRunningTask task = new ClearWorkflowHistoryTask();
        longRunningTaskId = longRunningTaskManager.startLongRunningTask(getAuthenticatedUser(), task);

        // fire an event to track the workflow history clearing
        SpaceWorkflowHistoryClearedEventImpl event = new SpaceWorkflowHistoryClearedEventImpl(space);
        eventPublisher.publish(event);

        return SUCCESS;

    }

    public void setClearWorkflowHistoryService(ClearWorkflowHistoryService clearWorkflowHistoryService) {
        this.clearWorkflowHistoryService = clearWorkflowHistoryService;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setTransactionalHostContextAccessor(TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * Non-static, so it reads the enclosing action's space, pageManager, userAccessor and service
     * directly.
     */
    public class ClearWorkflowHistoryTask extends ConfluenceAbstractLongRunningTask {

        /**
         * Written only through setErrorMessage, when the error threshold is crossed.
         */
        private String errorMessage = null;

        private String userName;

        /**
         * Counts pages where the service call returned without throwing, whether or not validation
         * passed.
         */
        private int updated = 0;

        /**
         * Shared by every batch and by the user-message cleanup, and checked against
         * maxErrorsAllowed both inside and after each batch.
         */
        private int errors = 0;

        /**
         * Counts pages where the service returned false. These do not fail the task.
         */
        private int totalValidationErrors=0;

        /**
         * Zero until runInternal sets it from the content count, before the first batch runs.
         */
        private int maxErrorsAllowed = 0;

        /**
         * The constructor runs in the request inside doClearWorkflowHistory, so it captures the
         * requesting user's name for runInternal to act as later.
         */
        public ClearWorkflowHistoryTask() {
            userName = AuthenticatedUserThreadLocal.getUsername();
        }

        @Override
        protected void runInternal() {
            // The thread's current user is saved here and restored in the finally block, so the
            // task's user change does not leak out of runInternal.
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            ConfluenceUser user = userAccessor.getUserByName(userName);

            try {
                AuthenticatedUserThreadLocal.set(user);

                // Only ids are collected. Each batch reloads its pages through pageManager inside
                // its own transaction.
                final List<Long> pagesAndBlogs = getPagesToInitialise(getSpaceKey());

                // Ceiling division: 250 ids give 2 full batches plus 1 for the remainder, so 3
                // batches.
                int totalBatches = pagesAndBlogs.size() / BATCH_SIZE;
                totalBatches = totalBatches + (pagesAndBlogs.size() % BATCH_SIZE > 0 ? 1 : 0);
                int currentBatch = 1;

                progress.setCurrentCount(0);
                progress.setTotalObjects(pagesAndBlogs.size());
                maxErrorsAllowed = getMaxNumberOfErrors(pagesAndBlogs.size());
                for (List<Long> pagesSubList : MiscUtils.partition(pagesAndBlogs, BATCH_SIZE)) {
                    // Checked before every batch, so a switch to read-only mode stops the task
                    // between batches. The exception is handled by the catch below.
                    if (accessModeService.isReadOnlyAccessModeEnabled()) {
                        throw new ReadOnlyException(getText("com.brineren.readonlymode.long.running.task.error"));
                    }
                    transactionalHostContextAccessor.doInTransaction(
                            TransactionalHostContextAccessor.Propagation.REQUIRED, () -> clearPageWorkflowHistory(pagesSubList));
                    // The batch method has already written the failure status, percentage and
                    // completion flag, so returning here keeps them. The space roles history is
                    // not cleared.
                    if (errors > maxErrorsAllowed) {
                        return;
                    }
                    // Progress moves forward per batch. The per-page count inside the batch only
                    // changes the count and the status text.
                    progress.setPercentage(currentBatch, totalBatches);
                    currentBatch++;
                    if (log.isDebugEnabled()) {
                        log.debug("Batch " + currentBatch + " out of " + totalBatches + "successfully completed");
                    }
                }

                // Clear the space roles history
                transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED,
                        () -> clearSpaceRoles(getSpaceKey()));

                // Any counted error marks the task as failed even below the threshold. Validation
                // failures alone still complete successfully, only with a different status
                // message.
                if (errors > 0) {
                    progress.setStatus(getText("awp.space.clearHistory.completed.error",
                                    new Object[] {pagesAndBlogs.size(), errors}));
                    if (log.isDebugEnabled()) {
                        log.debug("Workflow Content Properties population task completed with errors");
                    }
                    progress.setCurrentCount(pagesAndBlogs.size());
                    progress.setCompletedSuccessfully(false);
                } else {
                    if (totalValidationErrors>0) {
                        progress.setStatus(getText("awp.space.clearHistory.completed.validation",
                                new Object[] {pagesAndBlogs.size(),totalValidationErrors}));
                        if (log.isDebugEnabled()) {
                            log.debug("Workflow Content Properties population task completed with " + totalValidationErrors + " validation errors");
                        }
                    } else {
                        progress.setStatus(getText("awp.space.clearHistory.completed.ok", new Object[] {pagesAndBlogs.size()}));
                        if (log.isDebugEnabled()) {
                            log.debug("Workflow Content Properties population task successfully completed");
                        }
                    }
                    progress.setCurrentCount(pagesAndBlogs.size());
                    progress.setCompletedSuccessfully(true);
                }
            } catch (Exception e) {
                // Reached for any exception, including the read-only stop above. The status uses
                // the exception message when there is one.
                progress.setPercentage(100);
                if (e.getMessage() != null) {
                    progress.setStatus(getText("awp.space.clearHistory.status.error.exception",
                                    new Object[] {e.getMessage()}));
                    if (log.isDebugEnabled()) {
                        log.debug(getText("awp.space.clearHistory.status.error.exception",
                                new Object[] {e.getMessage()}));
                    }
                } else {
                    progress.setStatus(getText("awp.space.clearHistory.status.error"));
                    if (log.isDebugEnabled()) {
                        log.debug(getText("awp.space.clearHistory.status.error"));
                    }
                }
                progress.setCompletedSuccessfully(false);
            } finally {
                AuthenticatedUserThreadLocal.set(currentUser);
            }
        }

        /**
         * Returns an empty list when the space key is null, which gives zero batches.
         */
        private List<Long> getPagesToInitialise(String spaceKey) {
            return getAllPages(spaceKey).stream().map(EntityObject::getId).collect(Collectors.toList());
        }

        /**
         * Processes one batch inside the caller's transaction and updates the shared counters and
         * the progress status after each page.
         */
        private boolean clearPageWorkflowHistory(final List<Long> batchPageIds) {
            List <String> successfullPagesAndBlogs =new ArrayList<>();
            for (Long pageId:batchPageIds) {
                AbstractPage page = pageManager.getAbstractPage(pageId);

                // Incremented before the service call, so pages that throw still move the count
                // forward.
                progress.setCurrentCount(progress.getCurrentCount() + 1);
                try {
                    boolean successfulValidations = clearWorkflowHistoryService.clearPageWorkflowHistory(page,true,false);
                    if (!successfulValidations) {
                        totalValidationErrors++;
                    } else {
                        successfullPagesAndBlogs.add(page.getIdAsString());
                    }
                    updated++;
                }
                catch (Exception e) {
                    errors++;
                    log.error("There has been an error processing the page "+pageId,e);
                    // Breaking out leaves the rest of the batch unprocessed. The counter check
                    // then also skips the user-message cleanup, and runInternal stops after this
                    // batch.
                    if (errors > maxErrorsAllowed) {
                        String error = getText("awp.space.clearHistory.error", new Object[] {errors, updated});
                        log.error(error);
                        setErrorMessage(error);
                        progress.setStatus(errorMessage);
                        progress.setPercentage(100);
                        progress.setCompletedSuccessfully(false);
                        break; // Interrupt loop if too many errors
                    }
                }
                progress.setStatus(getText("awp.space.clearHistory.status",
                        new Object[] {progress.getCurrentCount(), progress.getTotal(), updated, errors }));

            }
            // User messages are cleared once per batch, only for pages whose validation passed. A
            // failure here counts as one more error against the same threshold.
            if (errors <= maxErrorsAllowed) {
                try {
                    clearWorkflowHistoryService.clearUserMessages(successfullPagesAndBlogs);
                } catch (Exception e) {
                    errors++;
                    log.error("There has been an error deleting user messages ", e);
                    if (errors > maxErrorsAllowed) {
                        String error = getText("awp.space.clearHistory.error", new Object[]{errors, updated});
                        log.error(error);
                        setErrorMessage(error);
                        progress.setStatus(errorMessage);
                        progress.setPercentage(100);
                        progress.setCompletedSuccessfully(false);
                    }
                }
            }

            return true;
        }

        private boolean clearSpaceRoles(final String spaceKey ) {
            return clearWorkflowHistoryService.clearSpaceRolesHistory(spaceKey);
        }

        /**
         * Below 51 pages the limit is 20. Above that it is a tenth of the count, capped at 100.
         * For example, 40 pages give 20, 60 give 6, 300 give 30 and 2000 give 100. An error count
         * greater than the limit stops the task.
         */
        private int getMaxNumberOfErrors(int numberOfPages) {
            int maxErrorsAllowed = numberOfPages > 50 ? numberOfPages/10 : 20;
            if (maxErrorsAllowed > 100) {
                maxErrorsAllowed = 100;
            }
            return maxErrorsAllowed;
        }

        @Override
        public String getName() {
            return getText("awp.space.clearHistory.title");
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Lists the pages and blog posts of the action's space. The key is used only for the null
     * check.
     */
    private List<AbstractPage> getAllPages(String spaceKey) {
        List<AbstractPage> pagesAndBlogs = new ArrayList<>();
        if (spaceKey != null) {
            List<Page> pages = pageManager.getPages(space, true);
            List<BlogPost> blogs = pageManager.getBlogPosts(space, true);

            pagesAndBlogs.addAll(pages);
            pagesAndBlogs.addAll(blogs);
        }
        return pagesAndBlogs;
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    /**
     * Besides the base space-action checks, the user must administer either the whole application
     * or this space.
     */
    @Override
    public boolean isPermitted() {
        return super.isPermitted()
                && (isConfluenceAdministrator()
                || permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space));
    }

    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    /**
     * Converts the id the manager returned, so the view can follow the task's progress.
     */
    public String getTaskId() {
        return longRunningTaskId.toString();
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setAccessModeService(AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    public String getDocoUrl() {
        return docoUrl;
    }
}
