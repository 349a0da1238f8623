/*
 * Builds the model that a content page's workflow panel is served from, for the current user.
 * makeWorkflowAction is the main path: it asks the workflow handler for the user's actions on the
 * page, folds selection, approval and form actions into one WorkflowAction, then adds page status,
 * available templates, involved users, permission flags, contributors, e-signature settings and,
 * when needed, approval roles. getWorkflowTemplates and getTemplates supply the template list, and
 * hasSigningRecord decides whether the user has an unexpired signing token. Components come either
 * from the plugin container through the no-argument constructor or from the injecting constructor.
 */
package com.brineren.confluence.adhocworkflows.rest;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.Approver;
import com.brineren.confluence.adhocworkflows.rest.model.Template;
import com.brineren.confluence.adhocworkflows.rest.model.TemplateTranslation;
import com.brineren.confluence.adhocworkflows.rest.model.Templates;
import com.brineren.confluence.adhocworkflows.rest.model.TemplatesTranslation;
import com.brineren.confluence.adhocworkflows.rest.model.User;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.encryption.AESEncryptionException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.confluence.workflowcontainer.model.RequireApprovalComment;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.Action;
import com.brineren.workflow.model.ApprovalAction;
import com.brineren.workflow.model.AssignedApprover;
import com.brineren.workflow.model.FormAction;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.SelectionAction;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Similar to AbstractAdhocResources, but is only used by pages and blogs
 */
public class AbstractContentWorkflowResources extends AbstractAdhocResources {

    private static final Logger log = LoggerFactory.getLogger(AbstractContentWorkflowResources.class);

    /**
     * Confluence Components for dependency injection
     *
     */
    protected final WikiStyleRenderer wikiStyleRenderer;
    /**
     * Each of these final fields is assigned exactly once, by whichever constructor runs.
     */
    protected final InternalWorkflowParameterManager workflowParameterManager;
    protected final AdhocWorkflowManager adhocWorkflowManager;
    protected final WorkflowTemplateManager workflowTemplateManager;
    protected final WorkflowAccessor workflowAccessor;
    protected final WorkflowContainerManager workflowContainerManager;
    /**
     * Supplies the credentials string that makeWorkflowAction upper-cases and passes to the
     * client.
     */
    protected final ESignaturesConfigurationManager eSignaturesConfigurationManager;
    /**
     * Used by hasSigningRecord to read the user's signing token and to purge it when it cannot be
     * decrypted or has expired.
     */
    protected final ESignaturesService eSignaturesService;
    /**
     * Queried only when at least one approval on the page has roles enabled.
     */
    protected final DefaultApprovalRolesManager defaultApprovalRolesManager;


    /**
     * Looks up each component from the plugin container by type. The template manager is looked up
     * by the bean name that the injecting constructor's Qualifier also selects.
     */
    public AbstractContentWorkflowResources() {
        super();

        this.wikiStyleRenderer = PluginContainerManager.getComponent(WikiStyleRenderer.class);
        this.workflowParameterManager = PluginContainerManager.getComponent(InternalWorkflowParameterManager.class);
        this.adhocWorkflowManager = PluginContainerManager.getComponent(AdhocWorkflowManager.class);
        this.workflowTemplateManager = PluginContainerManager.getComponent("workflowTemplateManager", WorkflowTemplateManager.class);
        this.workflowAccessor = PluginContainerManager.getComponent(WorkflowAccessor.class);
        this.workflowContainerManager = PluginContainerManager.getComponent(WorkflowContainerManager.class);
        this.eSignaturesConfigurationManager = PluginContainerManager.getComponent(ESignaturesConfigurationManager.class);
        this.eSignaturesService = PluginContainerManager.getComponent(ESignaturesService.class);
        this.defaultApprovalRolesManager = PluginContainerManager.getComponent(DefaultApprovalRolesManager.class);
    }

    /**
     * The first twelve arguments, including the i18n bean passed last, go to the superclass. The
     * other nine are stored in this class's fields.
     */
    public AbstractContentWorkflowResources(PageManager pageManager, PermissionManager permissionManager, WorkflowPermissionManager workflowPermissionManager,
                                            SpaceManager spaceManager, SpacePermissionManager spacePermissionManager, AccessModeService accessModeService,
                                            WorkflowsFeatureManager workflowsFeatureManager, WorkflowConfigurationManager workflowConfigurationManager,
                                            WorkflowHandler workflowHandler, UserSearchManager userSearchManager, BootstrapManager bootstrapManager,
                                            WikiStyleRenderer wikiStyleRenderer, InternalWorkflowParameterManager workflowParameterManager,
                                            AdhocWorkflowManager adhocWorkflowManager, @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
                                            WorkflowAccessor workflowAccessor, WorkflowContainerManager workflowContainerManager,
                                            ESignaturesConfigurationManager eSignaturesConfigurationManager, ESignaturesService eSignaturesService,
                                            DefaultApprovalRolesManager defaultApprovalRolesManager, ComalaI18nBean comalaI18nBean) {
        super(pageManager, permissionManager, workflowPermissionManager,
                spaceManager, spacePermissionManager,
                accessModeService, workflowsFeatureManager, workflowConfigurationManager,
                workflowHandler, userSearchManager, bootstrapManager, comalaI18nBean);

        this.wikiStyleRenderer = wikiStyleRenderer;
        this.workflowParameterManager = workflowParameterManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowTemplateManager = workflowTemplateManager;
        this.workflowAccessor = workflowAccessor;
        this.workflowContainerManager = workflowContainerManager;
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.eSignaturesService = eSignaturesService;
        this.defaultApprovalRolesManager = defaultApprovalRolesManager;
    }

    /**
     * The return value is cast unchecked to whatever T the caller's assignment implies, so the
     * caller's target type must match the branch taken: TemplatesTranslation in the lite app,
     * Templates otherwise. The template list comes from getWorkflowTemplates, so only active space
     * templates and active global templates enabled for the page's space are included.
     */
    protected <T> T getTemplates(AbstractPage page) {
        List<Workflow> allTemplates = getWorkflowTemplates(page);

        if (workflowsFeatureManager.isWorkflowsLiteApp())
        {
            TemplatesTranslation templatesTranslation = new TemplatesTranslation();
            for (Workflow template : allTemplates) {
                // Forms the i18n key suffix by removing all whitespace and lower-casing, so a
                // template named "Simple Approval" looks up "workflow.picker.name.simpleapproval"
                // and "workflow.picker.description.simpleapproval". StringUtils returns null for a
                // null name, so the template name must be non-null here.
                String workflowName = StringUtils.deleteWhitespace(template.getName()).toLowerCase();

                String nameTranslation = this.comalaI18nBean.getText("workflow.picker.name." + workflowName);
                String descriptionTranslation = this.comalaI18nBean.getText("workflow.picker.description." + workflowName);

                // The description is rendered from wiki markup to XHTML in the page's own render
                // context, so links and macros resolve relative to that page.
                templatesTranslation.add(new TemplateTranslation(template, wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), template.getDescription()),
                        template.getWorkflowStates(), nameTranslation, descriptionTranslation));
            }
            return (T)templatesTranslation;
        }
        else {
            Templates templates = new Templates();
            for (Workflow template : allTemplates) {
                // Unlike the lite branch, this keeps both the raw wiki description and its
                // rendered XHTML alongside the name and states.
                templates.add(new Template(template.getName(), template.getDescription(), wikiStyleRenderer.convertWikiToXHtml(page.toPageContext(), template.getDescription()), template.getWorkflowStates()));
            }
            return (T)templates;
        }
    }

    /**
     * admin is passed on to the handler's action lookup, includeNonAssignedApprovers adds
     * read-only entries for recent approvers who are not assigned, and publishedView is passed to
     * the page status lookup.
     */
    protected WorkflowAction makeWorkflowAction(AbstractPage page, boolean admin, boolean includeNonAssignedApprovers, boolean publishedView) {
        if (log.isDebugEnabled())
            log.debug("creating workflow actions for page: " + page + "   admin: " + admin + " appendRecentApprovers: " + includeNonAssignedApprovers) ;

        // The user is null for anonymous access. The removal check below and hasSigningRecord both
        // allow for that.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        boolean canAdminister = canAdminWorkflow(page, user);
        List<Action> actions = workflowHandler.getActions(page, user, admin);
        WorkflowAction workflowAction = new WorkflowAction();

        boolean hasApprovals = false;
        boolean hasSelection = false;
        // True only when the configured setting equals REQUIRE. Any other value leaves comments
        // optional.
        boolean requireApprovalComment = workflowConfigurationManager.getRequireApprovalComment(true) == RequireApprovalComment.REQUIRE;
        // Upper-cased before it is sent, so the configuration must return a non-null string.
        String eSignature = eSignaturesConfigurationManager.getESignaturesCredentials().toUpperCase();
        boolean hasSigning = hasSigningRecord(user);
        boolean hasContributors = false;
        boolean isRolesEnabled = false;

        // Selection and approval actions exclude each other: whichever kind appears first wins,
        // and later actions of the other kind are skipped. For example, with [approval, selection]
        // only the approval is used. Several selection actions overwrite the states in turn. Form
        // actions are handled whatever else is present.
        for (Action action : actions) {
            if (action instanceof SelectionAction && !hasApprovals) {
                workflowAction.setStates(((SelectionAction) action).getStates());
                workflowAction.setAdhoc(((SelectionAction) action).isAdhoc());
                hasSelection = true;
            }
            else if (action instanceof ApprovalAction && !hasSelection) {
                ApprovalAction approvalAction = (ApprovalAction) action;
                List<Approval> approvals = workflowAction.getApprovals();
                // The list is created on the first approval action only, so getApprovals stays
                // null when the page has none.
                if (approvals == null) {
                    approvals = new ArrayList<Approval>();
                    workflowAction.setApprovals(approvals);
                }

                Approval approval = new Approval(approvalAction);
                if (approval.isRolesEnabled()) {
                   isRolesEnabled = true;
                }
                Set<String> approversSet = new HashSet<String>();
                for (AssignedApprover assignment: approvalAction.getAssignments()) {
                    String assignedApproverName = assignment.getAssignee();
                    // Only a DecoratedApprovalCheck can report a role for an assignee. Other
                    // approval actions give the approver no role.
                    String rolename = approvalAction instanceof DecoratedApprovalCheck ? ((DecoratedApprovalCheck) approvalAction).getRolename(assignedApproverName) : null;
                    User assignedApprover = userSearchManager.makeUser(assignedApproverName, rolename);
                    if (assignedApprover != null) {
                        // assignedApprover may be a group name, so use the name stored on User (which should be the same as approver.getUserKey)
                        assignedApproverName = assignedApprover.getName();
                    } else {
                        // assignedApprover may have been deleted, so instantiate a local dummy user with the assignedApprover id
                        assignedApprover = new User(assignedApproverName, rolename, assignedApproverName, getDeletedUserIcon());
                    }

                    // An approver can be removed only if the approval's selector is absent or not
                    // fixed, and the current user either administers the workflow or is the one
                    // who assigned this approver. For example, with a non-fixed selector, a
                    // non-admin user who did the assigning may remove the assignee, but a fixed
                    // selector blocks even an administrator.
                    boolean canRemove = (approvalAction.getSelector() == null || !approvalAction.getSelector().isFixed()) &&
                                        (canAdminister || (user != null && user.getName().equals(approvalAction.getAssignerUserName(assignedApproverName))));

                    // Records the resolved name, so a past approval by an assigned approver is not
                    // added a second time below.
                    approversSet.add(assignedApproverName);
                    Approver approver = new Approver(assignedApprover, assignment, canRemove);
                    approver.setComment(assignment.getComment());
                    approval.addApprover(approver);
                }

                if (includeNonAssignedApprovers) {
                    // Only the most recent approval per performer is considered. Each becomes a
                    // read-only entry marked past, with rejected set to the opposite of approved.
                    List<com.brineren.workflow.model.Approval> pastApprovals = approvalAction.getMostRecentApprovalsOnly();
                    for (com.brineren.workflow.model.Approval pastApproval : pastApprovals) {
                        if (!approversSet.contains(pastApproval.getPerformer())) {
                            Approver recentApprover = new Approver();
                            recentApprover.setUser(userSearchManager.makeUser(pastApproval.getPerformer()));
                            recentApprover.setApproved(pastApproval.isApproved());
                            recentApprover.setRejected(!recentApprover.isApproved());
                            recentApprover.setCanApprove(false);
                            recentApprover.setCanReject(false);
                            recentApprover.setComment(pastApproval.getComment());
                            recentApprover.setPast(true);
                            approval.addApprover(recentApprover);
                        }
                    }
                }

                // Added after all approvers are attached, so the model holds the complete
                // approval.
                approvals.add(approval);

                // If any approval allows assignment, the contributor lookup below is told so
                // through hasContributors.
                if (approval.isCanAssign()) {
                    hasContributors = true;
                }
                hasApprovals = true;
            }
            else if (action instanceof FormAction) {
                FormAction formAction = (FormAction) action;
                // An initialized form only sets the hasParameters flag. An uninitialized one shows
                // the parameters, and marks them for initialization only when the page has no
                // parameters required for a transition.
                if (formAction.isInitialized()) {
                    workflowAction.setHasParameters(true);
                }
                else {
                    workflowAction.setShowParameters(true);
                    boolean workflowHasRequiredParams = workflowParameterManager.hasParametersForTransition(page);
                    workflowAction.setInitParameters(!workflowHasRequiredParams);
                }
                workflowAction.setInputFields(formAction.getInputFields());
            }
        }

        // get page state and hiddenState
        PageStatus state = workflowHandler.getPageStatus(page, publishedView, true);
        // A null status means the page has no workflow, so whether tasks are allowed falls back to
        // the ad hoc workflow rule.
        if (state != null) {
            workflowAction.setPageStatus(state);
            workflowAction.setTasksAllowed(state.isTaskable());
        }
        else {
            workflowAction.setTasksAllowed(adhocWorkflowManager.isAdhocWorkflowAllowed(page));
        }

        // get templates if there is no workflow
        // OR hiddenStates are available
        if ((state == null) || workflowAccessor.hasHiddenStatesPageWorkflow(page)) {
            // T is inferred as Templates from this assignment.
            Templates templates = getTemplates(page);
            // Templates are set only when at least one exists, so an empty list leaves the field
            // unset.
            if (templates.getTemplates().size() > 0) {
                workflowAction.setTemplates(templates.getTemplates());
            }
        }

        // get involvedUsers
        workflowAction.setInvolvedUsers(makeInvolvedUsers(workflowHandler.getInvolvedUsers(page)));
        workflowAction.setSpaceKey(page.getSpaceKey());

        // The space admin flag is derived from the SETSPACEPERMISSIONS space permission for the
        // current user.
        workflowAction.setSpaceAdmin(spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", page.getSpace(), user));
        workflowAction.setRequireApprovalComment(requireApprovalComment);
        workflowAction.setContributors(userSearchManager.getContributors(page, hasContributors));
        workflowAction.setESignature(eSignature);
        workflowAction.setHasSigning(hasSigning);
        // Roles are loaded for the page's space only when some approval above reported roles
        // enabled.
        if(isRolesEnabled) {
            workflowAction.setRoles(defaultApprovalRolesManager.getApprovalRoles(page.getSpaceKey()));
        }

        if (log.isDebugEnabled())
            log.debug("finished creating actions on page: " + page);


        return workflowAction;
    }

    /**
     * Space templates come first and global ones after. In both cases only active templates are
     * kept.
     */
    protected List<Workflow> getWorkflowTemplates(AbstractPage page) {
        List<Workflow> activeTemplates = new ArrayList<Workflow>();
        for(Workflow template : workflowTemplateManager.getWorkflowTemplates(page.getSpace()))
        {
            if(template.isActive())
            {
                activeTemplates.add(template);
            }
        }

        // A template from the no-argument call is also checked with the container manager, which
        // decides by space key and template name whether that global template is enabled for this
        // space.
        for(Workflow template : workflowTemplateManager.getWorkflowTemplates()) {
            if(template.isActive() &&
                    workflowContainerManager.isGlobalWorkflowTemplateActive(page.getSpaceKey(), template.getName())) {
                activeTemplates.add(template);
            }
        }
        return activeTemplates;
    }

    /**
     * Always false in the approvals app and for an anonymous (null) user. A record that fails to
     * decrypt is purged and counts as false. An expired record is also purged, and a failure
     * there is only logged, so the result is still false. Only an unexpired record gives true.
     */
    private boolean hasSigningRecord(ConfluenceUser user) {
        boolean hasSigning = false;

        // No token is looked up for anonymous users or in the approvals app, so hasSigning stays
        // false.
        if (user != null && !workflowsFeatureManager.isApprovalsApp()) {
            // Determine if user has signed document previously
            BaseSigningTokenRecord baseSigningTokenRecord = null;
            try {
                // The token record is keyed by the user key's string value, not by the username.
                baseSigningTokenRecord = eSignaturesService.getSigningTokenRecord(user.getKey().getStringValue());
            } catch (AESEncryptionException e) {
                log.error("Error parsing user OTP secret key, removing key for user: " + user.getKey().getStringValue());
                eSignaturesService.purgeSigningToken(user.getKey().getStringValue());
            }


            if (baseSigningTokenRecord == null) {
                hasSigning = false;
            } else if (TimerUtils.isDateExpired(baseSigningTokenRecord.getExpiryTimestamp())) {
                //Remove token
                try {
                    // The purge is wrapped so that a failure cannot escape this method. The
                    // expired record still counts as no signing.
                    eSignaturesService.purgeSigningToken(user.getKey().getStringValue());
                } catch (Exception e) {
                    log.warn("There was an error trying to remove the secret key");
                }
                hasSigning = false;
            } else {
                hasSigning = true;
            }

        }

        return hasSigning;
    }

}
