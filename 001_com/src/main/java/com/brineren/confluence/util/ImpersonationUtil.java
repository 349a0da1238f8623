/*
 * Runs a caller's callback as a user who holds edit permission on a given page, by swapping the
 * thread's authenticated user for the callback's duration and restoring it afterwards. The user is
 * chosen by trying, in order, the current thread user, the page's last modifier, the page's
 * creator, users named in the page's Edit restrictions, and members of a configured admin
 * impersonators group. Each candidate is accepted only if the permission manager grants it edit
 * permission on the page. If none qualifies, no callback runs and the operation reports false.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This util class is intended to be used in asynchronous actions in background, as scheduled actions, to
 * impersonate (replace the {@link AuthenticatedUserThreadLocal} a valid user for performing permission-protected operations.
 */
@Component
public class ImpersonationUtil {

    private final static Logger log = LoggerFactory.getLogger(ImpersonationUtil.class);

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final GroupManager groupManager;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;
    private final ContentPermissionManager contentPermissionManager;

    public ImpersonationUtil(WorkflowConfigurationManager workflowConfigurationManager, @ComponentImport GroupManager groupManager, @ComponentImport UserAccessor userAccessor, @ComponentImport PermissionManager permissionManager, @ComponentImport ContentPermissionManager contentPermissionManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.contentPermissionManager = contentPermissionManager;
    }


    /**
     * Run the callable with impersonation, then the user set in {@link AuthenticatedUserThreadLocal} will be changed
     * temporarily during the execution of the callback.
     * In case of error, the exception is printed in log
     * @param callback
     * @return the result of callback execution
     */
    public boolean impersonatedOperation(AbstractPage abstractPage, Callable<Boolean> callback) {
        // Captured before anything changes so the finally block can put back exactly this user,
        // including null when the thread had no user.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Stays false if the callback throws, so a failed callback reports the same as an
        // unsuccessful one.
        boolean success = false;
        ConfluenceUser impersonator = getUserForImpersonationWithEditPermission(abstractPage);
        if (impersonator == null) {
            log.warn("Workflows Content Properties cannot be updated/created/deleted in " + abstractPage + " because no valid user was found with edit permissions over it.");
            return false;
        }

        // The impersonator is never null here, so a thread with no user gives equals(null) false
        // and the impersonator is set. When the chosen user is already the current one, the thread
        // local is left untouched.
        boolean doImpersonation = !impersonator.equals(currentUser);
        try {
            if (doImpersonation) {
                AuthenticatedUserThreadLocal.set(impersonator);
            }
            // A null Boolean from the callback fails on unboxing; that exception is caught below
            // and the method returns false.
            success = callback.call();
        }catch (Exception exception) {
            log.error("Error during callback execution", exception);
        } finally {
            // Runs on success and on exception, so later work on this thread never keeps the
            // impersonated identity.
            if (doImpersonation) {
                AuthenticatedUserThreadLocal.set(currentUser);
            }
        }
        return success;
    }

    /**
     * Returns the first candidate with edit permission in a fixed order: current user, last
     * modifier, creator, restriction users, then configured group members; null if none qualifies.
     */
    private ConfluenceUser getUserForImpersonationWithEditPermission(AbstractPage abstractPage) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // The current user is skipped when the thread has none, as in background jobs.
        if(currentUser != null && isUserAllowedToImpersonate(currentUser, abstractPage, "current user")){
            return currentUser;
        }
        if(isUserAllowedToImpersonate(abstractPage.getLastModifier(), abstractPage, "page's last modifier")){
            return abstractPage.getLastModifier();
        }
        if(isUserAllowedToImpersonate(abstractPage.getCreator(), abstractPage, "page's creator")){
            return abstractPage.getCreator();
        }
        // Only reached when the current user, last modifier and creator all lack edit permission.
        ConfluenceUser restrictionsUser = getUserWithEditPermission(abstractPage);
        if(restrictionsUser != null) {
            return restrictionsUser;
        }

        // Last resort: an admin-configured group. A null or empty setting ends the search with a
        // warning and no user.
        String groupName = workflowConfigurationManager.getAdminImpersonatorsGroup();
        if (groupName != null  && !groupName.isEmpty()) {
            try {
                Group group = groupManager.getGroup(groupName);
                if (log.isDebugEnabled()) {
                    log.debug("Using group: '" + groupName + "' to obtain a valid user to impersonate the operation.");
                }
                // Members are tried in the order the group manager returns them; the first with
                // edit permission wins.
                for (String username : groupManager.getMemberNames(group)) {
                    ConfluenceUser user = userAccessor.getUserByName(username);
                    if(isUserAllowedToImpersonate(user, abstractPage, "admin from config")){
                        return user;
                    }
                }
            } catch (EntityException e) {
                // A failed group lookup is logged and the search ends with null rather than
                // throwing.
                log.error("There was an exception trying to resolve group: "+groupName, e);
            }
        } else {
            log.warn("This thread job has not user set. Some the content properties operations might fail. Use configuration setting for 'Workflow action impersonation user group' to set up a group of user/s with permissions");
        }
        return null;
    }

    /**
     * The role text is used only in the debug message; the decision rests solely on the EDIT
     * permission check.
     */
    private boolean isUserAllowedToImpersonate(ConfluenceUser user, AbstractPage abstractPage, String role) {
        boolean result = permissionManager.hasPermission(user, Permission.EDIT, abstractPage);
        if(log.isDebugEnabled()){
            log.debug("User '"+user+"' as "+role+", has "+ (result ? "" : "no ") +"edit permissions over '"+abstractPage+"'"+(result ? " and will be temporarily used for impersonation.": ""));
        }
        return result;
    }

    private ConfluenceUser getUserWithEditPermission(AbstractPage page) {
        // Reads the page's Edit restriction sets; only the user keys listed in them are tried.
        final List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(page, "Edit");
        if(log.isDebugEnabled()) {
            log.debug("The actual user '"+ AuthenticatedUserThreadLocal.get() +"' and none of the contributors of the page "+page+" have edit permission. We will search for a user with edit permissions to be able to execute the update/create/delete of the Workflows Content Properties");
        }
        //Search in permissions
        for (ContentPermissionSet permissionSet : permissionSets) {
            for (UserKey userKey : permissionSet.getUserKeys()) {
                ConfluenceUser user = userAccessor.getUserByKey(userKey);
                // Being named in a restriction is not enough on its own; each listed user must
                // also pass the full EDIT permission check.
                if (permissionManager.hasPermission(user, Permission.EDIT, page)) {
                    if(log.isDebugEnabled()){
                        log.debug("'"+user+"' has edit permissions on the page "+page+". Using it to impersonate the operation");
                    }
                    return user;
                }
            }
        }
        if(log.isDebugEnabled()) {
            log.debug("No user found with edit permission.");
        }
        return null;
    }
}
