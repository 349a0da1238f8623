/*
 * Runs a queued job as the user named in its model, then puts the thread's earlier Confluence user
 * back. execute saves the current user, sets the expiry-job flag when the model asks for it,
 * switches to the named user and calls the subclass's handle. Any exception is logged and not
 * rethrown. The finally block restores the saved user and clears the flag, so later work on the
 * thread sees none of the job's state.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQueuedJobHandler<T extends QueuedJobModel> implements QueuedJobHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractQueuedJobHandler.class);

    /**
     * Not set here: each subclass constructor must assign it, or getUser fails when execute
     * switches users.
     */
    protected UserAccessor userAccessor;

    protected abstract void handle(T model);


    protected ConfluenceUser getUser(String userName) {
        return userAccessor.getUserByName(userName);
    }

    @Override
    public void execute(T model) {
        // Saved before anything can throw, so the finally block can restore it even when handle
        // fails.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        try {

            if(model.isInExpiryJob()) {
                WorkflowAuthenticatedUserThreadLocal.setInExpiryJob( true);
            }

            AuthenticatedUserThreadLocal.set(getUser(model.getUserName()));
            handle(model);

        } catch (Exception e) {

            // Subclasses wrap their errors in RuntimeException, and those stop here: the caller of
            // execute only sees a log entry.
            log.error(e.getMessage(), e);

        } finally {

            AuthenticatedUserThreadLocal.set(currentUser);

            if(model.isInExpiryJob()) {
                WorkflowAuthenticatedUserThreadLocal.setInExpiryJob( false);
            }
        }

    }
}
