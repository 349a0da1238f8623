package com.brineren.confluence.workflow.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.util.PluginContainerManager;

/**
 * This class returns the current logged-in user, but acts slightly differently
 * while within an Expiry Job context.  In Expiry contexts, it returns the Workflows
 * User (this class obtains it directly from {@link WorkflowUserAccessor})
 * Otherwise its behaviour matches the delegate
 */
public class WorkflowAuthenticatedUserThreadLocal {

    /**
     * Defaults to false, so threads that never set the flag see the logged-in user.
     */
    private static final ThreadLocal<Boolean> inExpiryJob = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * False removes the entry rather than storing it, so pooled threads keep nothing and read the
     * initial false.
     */
    public static void setInExpiryJob(boolean setInExpiry) {
        if (setInExpiry)
            inExpiryJob.set(true);
        else
            inExpiryJob.remove();
    }

    /**
     * The accessor lookup runs on every call, even when the flag is false.
     */
    public static ConfluenceUser get() {
        WorkflowUserAccessor workflowUserAccessor = PluginContainerManager.getComponent(WorkflowUserAccessor.class);
        Boolean expiryJob = inExpiryJob.get();
        if (expiryJob)
            return workflowUserAccessor.getWorkflowsUser();
        return AuthenticatedUserThreadLocal.get();

    }

    public static Boolean isInExpiryJob() {
        return inExpiryJob.get();
    }


    /**
     * Each get() call repeats the lookup and the flag check.
     */
    public static String getUsername() {
        if (get() == null) {
            return null;
        }
        return get().getName();
    }
}
