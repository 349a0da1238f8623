/*
 * Shared base for the ad hoc workflow REST resources. It turns a page's workflow status into an
 * HTTP response, checks whether a user may administer a page's workflow, maps involved users to
 * REST user models, and formats and parses dates. Collaborators come either from the plugin
 * container or from the full constructor, which hands the shared managers to AbstractRestResources
 * and keeps the workflow handler, user search and bootstrap managers here. Both status methods
 * call workflowHandler.getPageStatus and then makeResponse. Dates are written in one pattern but
 * read in three, tried from most to least precise.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.PageStatus;
import com.opensymphony.util.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

public abstract class AbstractAdhocResources extends AbstractRestResources {

    /**
     * Date-only pattern, which parseDate tries last; formatDate never writes it.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * The only pattern formatDate writes, and the first one parseDate tries.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Same as DATE_TIME_FORMAT without seconds, tried second by parseDate.
     */
    public static final String DATE_TIME_FORMAT_ALT = "yyyy-MM-dd HH:mm";

    protected final WorkflowHandler workflowHandler;
    protected final UserSearchManager userSearchManager;
    protected final BootstrapManager bootstrapManager;

    /**
     * Takes every collaborator from PluginContainerManager, like the no-argument form of the base.
     */
    public AbstractAdhocResources() {
        super();
        this.workflowHandler = PluginContainerManager.getComponent(WorkflowHandler.class);
        this.userSearchManager = PluginContainerManager.getComponent(UserSearchManager.class);
        this.bootstrapManager = PluginContainerManager.getComponent(BootstrapManager.class);
    }

    /**
     * Passes the first eight managers and the i18n bean to the base constructor and keeps the last
     * three collaborators in this class.
     */
    public AbstractAdhocResources(PageManager pageManager,
                                  PermissionManager permissionManager,
                                  WorkflowPermissionManager workflowPermissionManager,
                                  SpaceManager spaceManager,
                                  SpacePermissionManager spacePermissionManager,
                                  AccessModeService accessModeService,
                                  WorkflowsFeatureManager workflowsFeatureManager,
                                  WorkflowConfigurationManager workflowConfigurationManager,
                                  WorkflowHandler workflowHandler,
                                  UserSearchManager userSearchManager,
                                  BootstrapManager bootstrapManager,
                                  ComalaI18nBean comalaI18nBean) {
        super(pageManager,
              permissionManager,
              workflowPermissionManager,
              spaceManager,
              spacePermissionManager,
              accessModeService,
              workflowsFeatureManager,
              workflowConfigurationManager,
              comalaI18nBean);

        this.workflowHandler = workflowHandler;
        this.userSearchManager = userSearchManager;
        this.bootstrapManager = bootstrapManager;
    }

    protected Response getStatus(AbstractPage page, boolean publishedView) {
        // The third argument to getPageStatus is true in every call made by this class.
        PageStatus pageStatus = workflowHandler.getPageStatus(page, publishedView, true);

        return makeResponse(pageStatus);
    }

    /**
     * Always reads the status with publishedView false. If an error message is given and there is
     * no status, an empty PageStatus is created so the message still reaches the client as a 200
     * body instead of a 204.
     */
    @Override
    protected Response getStatus(AbstractPage page, Message errorMessage) {
        PageStatus pageStatus = workflowHandler.getPageStatus(page, false, true);

        if (errorMessage != null) {
            if (pageStatus == null) {
                pageStatus = new PageStatus();
            }
            pageStatus.addMessage(errorMessage);
        }

        return makeResponse(pageStatus);
    }

    /**
     * Look through the workflows to see if any are bound to the desired label
     */
    protected Workflow getWorkflow(List<Workflow> workflows, String label) {
        // A null label matches nothing. Any other label needs a non-null list. The first workflow
        // in list order that is active for the label wins, so list order decides between several
        // matches.
        if (label == null) {
            return null;
        }

        for (Workflow workflow : workflows) {
            if (workflow.isActiveForLabel(label)) {
                return workflow;
            }
        }

        return null;
    }
    
    /**
     * A non-null status becomes 200 with the status as the entity. A null status becomes 204 with
     * no body.
     */
    private Response makeResponse(PageStatus pageStatus) {
        if (pageStatus != null) {
            return Response.ok(pageStatus).build();
        }
        return Response.noContent().build();
    }

    protected String getDeletedUserIcon() {
        // Prefixing the web app context path keeps the icon URL valid when the application is
        // served below the server root.
        return bootstrapManager.getWebAppContextPath() + "/images/icons/profilepics/default.svg";
    }

    protected boolean canAdminWorkflow(AbstractPage page, User user) {
        // && binds tighter than ||, so this reads as application admin, or space admin where the
        // page has a space. A page without a space passes only through the application-level
        // check.
        return permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION) || page.getSpace() != null && permissionManager.hasPermission(user, Permission.ADMINISTER, page.getSpace());
    }

    /**
     * The result keeps the input order and size, and an empty input gives an empty list. makeUser
     * is always called with null as its second argument.
     */
    protected List<com.brineren.confluence.adhocworkflows.rest.model.User> makeInvolvedUsers(List<ConfluenceUser> involvedUsers) {
        List<com.brineren.confluence.adhocworkflows.rest.model.User> users = new ArrayList<com.brineren.confluence.adhocworkflows.rest.model.User>(
                involvedUsers.size());

        for (ConfluenceUser involvedUser : involvedUsers) {
            users.add(userSearchManager.makeUser(involvedUser, null));
        }

        return users;
    }

    protected String formatDate(Date date) {
        if (date != null) {
            // A new SimpleDateFormat is built per call because instances are not thread-safe. It
            // uses the JVM's default time zone. A null date gives null.
            return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
        }

        return null;
    }

    /**
     * Parse a date taking into account the first successful parse of dateString
     * with one of the supported formats
     */
    protected Date parseDate(String dateString) throws WorkflowException {
        // Input that TextUtils.stringSet rejects, null included, returns null instead of throwing.
        if (TextUtils.stringSet(dateString)) {
            try {
                // parse reads from the start of the string and ignores any trailing text, so the
                // order matters. If the date-only pattern came first, it would accept the date
                // part of a full timestamp and drop the time. Input with hours and minutes but no
                // seconds fails here and falls through to the next pattern.
                return new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateString);
            } catch (ParseException pe) {
                //ignore
            }

            try {
                //try an alternative format without seconds
                return new SimpleDateFormat(DATE_TIME_FORMAT_ALT).parse(dateString);
            } catch (ParseException pe1) {
                //ignore
            }

            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(dateString);
            } catch (ParseException pe1) {
                //ignore
            }

            // Reached only when all three patterns fail on a set string.
            throw new WorkflowException("Unrecognized date time format");
        }

        return null;
    }

}
