/*
 * Lets a space administrator start a background task that hands certain child pages of the current
 * space to PageReorder, only in a space that has a source space but no public space of its own.
 * reorderSpace checks the permission and that configuration, starts a ReorderSpacePagesTask
 * through the long-running task manager and keeps its id for getTaskId. The task runs as the
 * requesting user: one transaction collects the ids of non-root pages whose View permission sets
 * include a NeverPermittedContentPermissionSet, then each page is reordered in its own
 * transaction. The page counters live on the enclosing action and are written by the task's
 * callbacks, then read back into the final status.
 */
package com.brineren.confluence.publishing.action;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.AbstractLongRunningTask;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.publishing.DefaultPublishingConfigurationManager;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.action.model.PageReorder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReorderSpacePagesSupportAction extends AbstractSpaceAction implements SpaceAware {

    private static final Logger log = LoggerFactory.getLogger(ReorderSpacePagesSupportAction.class);

    private LongRunningTaskManager longRunningTaskManager;
    private PageManager pageManager;
    private PermissionManager permissionManager;
    private DefaultPublishingConfigurationManager publishingConfigurationManager;
    private ContentPermissionManager contentPermissionManager;
    private TransactionTemplate transactionTemplate;

    private String errorMessage;
    private LongRunningTaskId taskId;

    /**
     * Counters filled by the task: totalPages and totalPhantomPermissionPages by the collecting
     * callback, processedPhantomPermissionPages raised by one per successful reorder; all start at
     * zero for each action instance.
     */
    private int totalPages = 0;
    private int totalPhantomPermissionPages = 0;
    private int processedPhantomPermissionPages = 0;

    public String view() {
        return "success";
    }

   /**
    * Returns "success" once the task is started, or "error" with errorMessage set; a
    * PublishingUserException only supplies its message, while any other exception is also logged.
    */
   public String reorderSpace() {
        try {

            if (!isPermitted())
                throw new PublishingUserException("publishing.task.reorder.error.notallowed");

            //only allowed on a space that has a source space and no public space of its own
            if ((null == publishingConfigurationManager.getSourceSpace(getSpace())) || (null != publishingConfigurationManager.getPublicSpace(getSpace())))
                throw new PublishingUserException("publishing.task.reorder.error.notpublic");

            // The current user is captured here so runInternal can put it back with
            // AuthenticatedUserThreadLocal.set before any page or permission lookup.
            final LongRunningTask task = new ReorderSpacePagesTask("publishing.task.reorder.name", getSpace(), AuthenticatedUserThreadLocal.get());
            taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);
            return "success";
        } catch (PublishingUserException pue) {
            errorMessage = pue.getMessage();
            return "error";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorMessage = e.getMessage();
            return "error";
        }
    }
/**
 * Inner, non-static class so the task and its callbacks reach the action's managers and counters
 * directly.
 */
public class ReorderSpacePagesTask extends ConfluenceAbstractLongRunningTask {

        private String taskNameKey; // e.g: publishing.task.reorder.name
        private Space space;
        private ConfluenceUser currentUser;

        public ReorderSpacePagesTask(String taskNameKey, Space space, ConfluenceUser currentUser) {
            this.taskNameKey = taskNameKey;
            this.space = space;
            this.currentUser = currentUser;
        }
        
        protected void runInternal() {

            // Makes the captured user current for the callbacks that follow, so the lookups act
            // for the requester.
            AuthenticatedUserThreadLocal.set(currentUser);

            progress.setStatus(getText("publishing.task.reorder.status.retrieving"));

            // Must run before the loop: besides the id list it fills totalPages and
            // totalPhantomPermissionPages, which the trace line, the percentage and the final
            // status read.
            final List<Long> pagesToBeReordered = transactionTemplate.execute(new PagesToBeReorderedTransactionCallBack(space));

            progress.setStatus(getText("publishing.task.reorder.status.reordering"));
            log.trace("The number of pages with phantom permissions identified in spaceKey '{}' is:{} from a total of {} pages in the space.", new Object[]{getSpaceKey(), totalPhantomPermissionPages, totalPages});

            //reorder in the position to be set up
            int count = 1;
            // Set by any page whose reorder returned false; it decides whether the completed
            // status is written.
            boolean anyFailed = false;
            for (Long pageId : pagesToBeReordered) {
                log.trace("Page with id '{}' identified with Phantom Permissions", pageId);
                
                //let's do the reordering, Note: each pageReorder is done in it's own transaction
                boolean successOnReordering = transactionTemplate.execute(new ReorderTransactionCallBack(pageId)).booleanValue();
                // Reports progress as count out of the identified pages, e.g. the 3rd of 4 pages
                // gives 3 of 4.
                progress.setPercentage(count, totalPhantomPermissionPages);
                count++;
                if (successOnReordering) {
                    log.trace("Page with id '{}' successfully  reordered", pageId);
                } else {
                    log.trace("Page with id '{}' not reordered (no children found for parent)", pageId);
                    // The loop goes on with the remaining pages after a failure.
                    anyFailed = true;
                }
                
            }

            // The status arguments are, in order: pages reordered without error, pages identified,
            // and total pages in the space.
            // A failed page keeps its error status and the failure flag; the task ends either way.
            if (!anyFailed) {
                // Example: with 5 of 5 identified pages reordered in a space of 40 pages, the
                // arguments are 5, 5 and 40.
                progress.setStatus(getText("publishing.task.reorder.status.completed", new Object[]{processedPhantomPermissionPages, totalPhantomPermissionPages, totalPages}));
                progress.setCompletedSuccessfully(true);
            }
            // Also covers an empty list, where the loop never set a percentage; in that case the
            // completed status reads 0 of 0.
            progress.setPercentage(100);

        }

        public String getName() {
            return getText(taskNameKey);
        }

        /**
         * Reads the space's pages through getPages with the flag true and keeps only ids, so the
         * list can be carried into the per-page transactions.
         */
        class PagesToBeReorderedTransactionCallBack implements TransactionCallback<List<Long>> {

            Space space;

            public PagesToBeReorderedTransactionCallBack(Space space) {
                this.space = space;
            }

            public List<Long> doInTransaction() {

                List<Page> pages = pageManager.getPages(space, true);
                totalPages = pages.size();

                final List<Long> pagesToBeReordered = new ArrayList<Long>();

                for (Page page : pages) {
                    // Root-level pages are skipped whatever their restrictions.
                    if ((!page.isRootLevel()) && hasPageNeverPermittedPermissions(page)) {
                        pagesToBeReordered.add(page.getId());
                    }
                }

                totalPhantomPermissionPages = pagesToBeReordered.size();
                return pagesToBeReordered;

            }

        }
        
        /**
         * Matches the set by its simple class name, ignoring case, rather than by type; returns
         * true at the first match and false when the page has no View sets.
         */
        private boolean  hasPageNeverPermittedPermissions (Page page) {
            final List<ContentPermissionSet> contentPermissionSets = contentPermissionManager.getContentPermissionSets(page, "View");
            for (ContentPermissionSet contentPermissionSet : contentPermissionSets) {
                if (contentPermissionSet.getClass().getSimpleName().equalsIgnoreCase("NeverPermittedContentPermissionSet")){
                    return true;
                }
                
            }
            return false;
        }
        
        /**
         * Per-page unit of work that turns any exception into false, so the loop keeps going; on
         * failure it also sets progress to 100, uses the exception message as status (or a fixed
         * text when it has none) and marks the task unsuccessful.
         */
        class ReorderTransactionCallBack implements TransactionCallback<Boolean> {

            Long pageId;

            ReorderTransactionCallBack(Long pageId) {
                this.pageId = pageId;
            }

            public Boolean doInTransaction() {

                try {
                    new PageReorder(pageId, pageManager).reorderPage();
                    // Counted only after reorderPage returns without throwing.
                    processedPhantomPermissionPages = processedPhantomPermissionPages + 1;
                    return true;
                } catch (Exception e) {
                    progress.setPercentage(100);
                    if (e.getMessage() != null) {
                        progress.setStatus(e.getMessage());
                    } else {
                        progress.setStatus("ERROR Check logs");
                    }
                    // Logs through the logger of the base long-running task class.
                    AbstractLongRunningTask.log.error("", e);
                    progress.setCompletedSuccessfully(false);
                    return false;
                }

            }
        }
    }  
    
    
    /**
     * Needs ADMINISTER permission on the current space for the current user; reorderSpace refuses
     * to start the task without it.
     */
    public boolean isPermitted() {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, getSpace());
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns the id given by startLongRunningTask, which is set only when reorderSpace reached
     * the task start.
     */
    public String getTaskId() {
        return taskId.toString();
    }

    /**
     * These setters supply the collaborators; each must be set before reorderSpace runs or the
     * task uses it.
     */
    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager) {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setPublishingConfigurationManager(DefaultPublishingConfigurationManager publishingConfigurationManager) {
        this.publishingConfigurationManager = publishingConfigurationManager;
    }
    
    public void setContentPermissionManager(ContentPermissionManager contentPermissionManager) {
        this.contentPermissionManager = contentPermissionManager;
    }
    
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }   

}
