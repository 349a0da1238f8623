/*
 * Parses the shared parameters of restriction macros and turns them into a list of content
 * permissions for the page being rendered. The permission type must be Edit or View, and the users
 * and groups named are resolved through a page-bound ValueStore. In execute mode the list goes to
 * the subclass's doAction. Additions are either queued in a filter or applied at once, depending
 * on the current action, while removals are always applied at once. In preview mode only literal
 * names are checked, and errors are rethrown so they show up instead of being logged.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.Group;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowPagePermissionSetter;
import com.brineren.confluence.workflow.filters.DeferredContentPermissionFilter;
import com.brineren.confluence.workflow.model.ValueReference;
import com.opensymphony.xwork2.ActionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPermissionMacro extends AbstractActionMacro {
    private static final Logger log = LoggerFactory.getLogger(AbstractPermissionMacro.class);

    private static final String PARAM_TYPE = "type";
    private static final String PARAM_USER = "user";
    private static final String PARAM_GROUP = "group";
    private static final String PARAM_USERGROUP = "usergroup";

    private UsersListResolver usersListResolver;
    private WorkflowPagePermissionSetter workflowPagePermissionSetter;

    /**
     * When true, execute fails unless at least one of the user or group parameters is non-blank.
     */
    public abstract boolean mustProvideUserOrGroup();

    /**
     * Gets the resolved permissions, which may be empty, along with the internal permission type
     * constant and the page.
     */
    public abstract void doAction(List<ContentPermission> contentPermissions, String type, ContentEntityObject ceo);

    /**
     * Returns an empty string in every successful path, since the macro works only through side
     * effects on the page's permissions.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        String type = (String) parameters.get(PARAM_TYPE);
        if (StringUtils.isNotBlank(type)) {
            // The type is matched without regard to case, so "edit", "EDIT" and "Edit" all map to
            // the edit permission constant. Any other non-blank value is rejected.
            if (type.equalsIgnoreCase("Edit")) {
                type = ContentPermission.EDIT_PERMISSION;
            } else if (type.equalsIgnoreCase("View")) {
                type = ContentPermission.VIEW_PERMISSION;
            } else {
                throw new MacroException("Invalid permission type " + type + ". Permission type should be either Edit or View)");
            }
        } else {
            throw new MacroException("Permission type not defined (Edit or View)");
        }

        String username = (String) parameters.get(PARAM_USER);
        String groupname = (String) parameters.get(PARAM_USERGROUP);

        // A non-blank "usergroup" takes precedence; "group" is read only when "usergroup" is blank
        // or missing.
        if (!StringUtils.isNotBlank(groupname)) {
            groupname = (String) parameters.get(PARAM_GROUP);
        }
        if (mustProvideUserOrGroup() && !(StringUtils.isNotBlank(username) || StringUtils.isNotBlank(groupname))) {
            throw new MacroException("Either user or group must be defined");
        }

        // The cast assumes a PageContext whose entity is an AbstractPage; this happens outside the
        // try, so a failure here is not turned into a logged message.
        AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
        ValueStore renderContextValueStore = (ValueStore) renderContext.getParam("valueStore");
        ValueStore valueStore;
        // When the render context already holds a ValueStore, its properties map seeds the new
        // page-bound store; otherwise the store is built from the page alone.
        if(renderContextValueStore != null){
            valueStore = valueStoreManager.createValueStore(page, renderContextValueStore.getPropertiesMap());
        }else{
            valueStore = valueStoreManager.createValueStore(page);
        }
        try {
            // The permission list collects user permissions first and then group permissions, with
            // one entry for each user or group resolved.
            if (inExecuteMode(renderContext)) {
                List<ContentPermission> contentPermissions = new ArrayList<>();
                if (StringUtils.isNotBlank(username)) {
                    ConfluenceUser[] users = usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), username, true, true);
                    for (ConfluenceUser user : users) {
                        contentPermissions.add(ContentPermission.createUserPermission(type, user));
                    }
                }
                if (StringUtils.isNotBlank(groupname)) {
                    List<Group> groups = usersListResolver.getValueAsGroups(valueStore, groupname);
                    for (Group group : groups) {
                        contentPermissions.add(ContentPermission.createGroupPermission(type, group.getName()));
                    }
                }
                // An empty list after names were given means no name resolved. For
                // remove-permission this must stop here, because RemoveRestrictionMacro treats an
                // empty list as "remove all permissions of this type". Add-restriction simply goes
                // on with nothing to add.
                if ((StringUtils.isNotBlank(username) || StringUtils.isNotBlank(groupname)) && contentPermissions.isEmpty()) {
                    // If the name of the macro is remove-permission, we need to throw an exception
                    if (this.getName().equals("remove-permission")) {
                        throw new WorkflowException(
                                "There was a problem with the macro " +
                                        getName() +
                                        ", some user/group does not correspond with any actual user/group. " +
                                        (StringUtils.isNotBlank(username) ? "User/s:[" + username + "]. " : "") +
                                        (StringUtils.isNotBlank(groupname) ? "Group/s:[" + groupname + "]. " : "") +
                                        "If using Active Directory with this macro, ensure the right case is used in the user's names."
                        );
                    }
                }

                // Any failure inside doAction is rewrapped, with the user and group parameters and
                // the original message added to the text.
                try {
                    doAction(contentPermissions, type, page);
                } catch (Exception e) {
                    throw new WorkflowException(
                            "There was a problem with the macro " +
                                    getName() + " for some user. " +
                                    (StringUtils.isNotBlank(username) ? "User/s:[" + username + "] " : "") +
                                    (StringUtils.isNotBlank(groupname) ? "Group/s:[" + groupname + "] " : "") +
                                    "If using Active Directory with this macro, ensure the right case is used in the user's names. " + e.getMessage()
                    );
                }

            } else {
                // We are in preview mode so simulate it
                if (StringUtils.isNotBlank(username)) {
                    // Preview resolves only literal names and skips value references. Because of
                    // the else-if, a group is checked only when no user was given.
                    if (!ValueReference.isValueReference(username))
                        usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), username);
                } else if (StringUtils.isNotBlank(groupname)) {
                    if (!ValueReference.isValueReference(groupname))
                        usersListResolver.getValueAsGroups(valueStore, groupname);
                }
            }
        } catch (Exception e) {
            // The stack trace is written, at error level, only when debug logging is enabled.
            if (log.isDebugEnabled()) {
                log.error("Error on page " + page.getId() + ": " + e.getMessage(), e);
            }
            // In execute mode the error is reported through logMessage and rendering continues; in
            // preview it becomes a MacroException carrying the same message.
            if (inExecuteMode(renderContext))
                logMessage(renderContext, e);
            else
                throw new MacroException(e.getMessage());
        }
        return "";
    }

    /**
     * Replaces the permissions of the page rather than adding to them. While a page create, copy
     * or edit action is running, the change is queued in DeferredContentPermissionFilter instead.
     */
    protected void setPermissions(List<ContentPermission> contentPermissions, ContentEntityObject ceo){
        if (isDeferAddition()) {
            DeferredContentPermissionFilter.addContentPermissionChanges(contentPermissions, ceo);
        } else {
            workflowPagePermissionSetter.setContentPermissions(contentPermissions, ceo);
        }
    }

    /**
     * Adds a single permission, following the same rule for deferring as setPermissions.
     */
    protected void addPermission(ContentPermission contentPermission, ContentEntityObject ceo) {
        if (isDeferAddition()){
            DeferredContentPermissionFilter.addContentPermissionAddition(contentPermission, ceo);
        } else {
            workflowPagePermissionSetter.addContentPermission(contentPermission, ceo);
        }
    }

    /**
     * The answer comes from the current xwork action name. With no action context or context map,
     * changes are never deferred. For example, an action named "doeditpage" defers, while
     * "viewpage" does not.
     */
    private boolean isDeferAddition(){
        // Permission changes are deferred while a page is being created, copied or edited
        if(ActionContext.getContext() != null
                && ActionContext.getContext().getContextMap() != null
        ) {
            String name = ActionContext.getContext().getActionName();
            return name != null && (name.contains("docreatepage") ||  name.contains("docopypage") || name.contains("doeditpage"));
        }
        return false;
    }

    /**
     * Removals are always applied at once through the permission setter; they never go through the
     * deferral check.
     */
    protected void removePermission(ContentPermission contentPermission, ContentEntityObject ceo) {
        workflowPagePermissionSetter.removePermission(contentPermission, ceo);
    }

    protected void removePermissions(String type, ContentEntityObject ceo) {
        workflowPagePermissionSetter.removePermissions(type, ceo);
    }

    @Override
    protected abstract String getName();

    @Override
    public void setUsersListResolver(UsersListResolver usersListResolver) {
        this.usersListResolver = usersListResolver;
    }

    public void setWorkflowPagePermissionSetter(WorkflowPagePermissionSetter workflowPagePermissionSetter) {
        this.workflowPagePermissionSetter = workflowPagePermissionSetter;
    }
}
