/*
 * Serves a page's workflow over REST under /content: reads of its status, infobanner and messages,
 * and changes to approvals, assignees, state, expiry date and workflow parameters. Each public
 * endpoint wraps its work in an anonymous WorkflowCommand and calls execute with the page id; the
 * page reaches doInCommand as an AbstractPage. The read paths check the licence, look up the
 * page's workflows, build a WorkflowAction and turn it into a response through
 * ContentWorkflowAccessor. The write paths first apply any parameters sent in the request, then
 * call ApprovalService or StateService, then answer with a fresh status read through a second
 * command on the same id. The hidden PUT endpoints only forward to their PATCH counterparts.
 */
package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.adhocworkflows.rest.AbstractContentWorkflowResources;
import com.brineren.confluence.adhocworkflows.rest.AbstractRestResources;
import com.brineren.confluence.adhocworkflows.rest.model.Approval;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.adhocworkflows.rest.permissions.EditPagePermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.ViewWorkflowPermissionRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowVisibilityPermissionsRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ApprovalRolesManager;
import com.brineren.confluence.workflow.DefaultApprovalRolesManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.rest.accessor.ContentWorkflowAccessor;
import com.brineren.confluence.workflow.rest.annotation.PATCH;
import com.brineren.confluence.workflow.rest.model.ContentAction;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowApprovalAssignmentOperation;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowApprovalOperation;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowInfobannerResponse;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowParameterOperation;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowStateExpirationOperation;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowStateOperation;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.rest.model.WorkflowParametersResponse;
import com.brineren.confluence.workflow.restv2.model.RestState;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.ApprovalService;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.Assignee;
import com.brineren.workflow.template.WorkflowTemplateManager;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Path("/content")
@Consumes("application/json")
@Produces("application/json")
public class ContentWorkflowResources extends AbstractContentWorkflowResources {

    private static final Logger log = LoggerFactory.getLogger(ContentWorkflowResources.class);

    /**
     * Turns a page plus its WorkflowAction into the ContentWorkflowResponse that the status,
     * infobanner, parameters and getStatus paths return; the expand string passed to it chooses
     * which parts are filled.
     */
    private final ContentWorkflowAccessor contentWorkflowAccessor;
    /**
     * Used only to switch the group-expansion limit to the fixed value 3 when its feature flag is
     * on for all users.
     */
    private final DarkFeatureManager darkFeatureManager;
    /**
     * Looks up group members by name, with a result limit, when approvals that filter by group are
     * expanded into user names.
     */
    private final UsersListResolver usersListResolver;
    /**
     * Stores the non-blank role names collected during assign for the page's space key.
     */
    private final ApprovalRolesManager approvalRolesManager;
    /**
     * Gates the status, infobanner and messages reads, and supplies the HTML of the
     * invalid-licence message.
     */
    private final AdhocWorkflowsLicenseManager licenseManager;
    /**
     * Carries out approve, reject, assign and unassign on the page's current approvals.
     */
    private final ApprovalService approvalService;
    /**
     * Carries out state changes and expiry-date updates for the page's current state.
     */
    private final StateService stateService;
    /**
     * Supplies the configured upper bound on approvers listed when a group is expanded, unless the
     * test feature flag overrides it.
     */
    private final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;

    /**
     * No-argument path: only this class's own fields are looked up from PluginContainerManager by
     * type here. Collaborators used through this, such as workflowAccessor, workflowHandler and
     * comalaI18nBean, are not set in this constructor and depend on what the superclass's
     * no-argument constructor does.
     */
    @Inject
    public ContentWorkflowResources() {
        this.contentWorkflowAccessor = PluginContainerManager.getComponent(ContentWorkflowAccessor.class);
        this.darkFeatureManager = PluginContainerManager.getComponent(DarkFeatureManager.class);
        this.usersListResolver = PluginContainerManager.getComponent(UsersListResolver.class);
        this.approvalRolesManager = PluginContainerManager.getComponent(ApprovalRolesManager.class);
        this.licenseManager = (AdhocWorkflowsLicenseManager) PluginContainerManager.getComponent(AdhocWorkflowsLicenseManager.class);
        this.approvalService = PluginContainerManager.getComponent(ApprovalService.class);
        this.stateService = PluginContainerManager.getComponent(StateService.class);
        this.workflowAdvancedConfigurationManager = PluginContainerManager.getComponent(WorkflowAdvancedConfigurationManager.class);
    }

    /**
     * Spring path: shared collaborators, including workflowAccessor, workflowHandler and
     * comalaI18nBean used below, go to the superclass, and this class keeps only the eight it
     * declares.
     */
    @Autowired
    public ContentWorkflowResources(@ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager, WorkflowPermissionManager workflowPermissionManager, @ComponentImport SpaceManager spaceManager, @ComponentImport SpacePermissionManager spacePermissionManager, @ComponentImport AccessModeService accessModeService, WorkflowsFeatureManager workflowsFeatureManager, WorkflowConfigurationManager workflowConfigurationManager, WorkflowHandler workflowHandler, UserSearchManager userSearchManager, @ComponentImport BootstrapManager bootstrapManager, @ComponentImport WikiStyleRenderer wikiStyleRenderer, InternalWorkflowParameterManager workflowParameterManager, AdhocWorkflowManager adhocWorkflowManager, @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager, WorkflowAccessor workflowAccessor, WorkflowContainerManager workflowContainerManager, ContentWorkflowAccessor contentWorkflowAccessor, @ComponentImport DarkFeatureManager darkFeatureManager, UsersListResolver usersListResolver, ApprovalRolesManager approvalRolesManager, AdhocWorkflowsLicenseManager licenseManager, ApprovalService approvalService, StateService stateService, ESignaturesConfigurationManager eSignaturesConfigurationManager, ESignaturesService eSignaturesService, WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager, DefaultApprovalRolesManager defaultApprovalRolesManager, ComalaI18nBean comalaI18nBean) {
        super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager, accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager, wikiStyleRenderer, workflowParameterManager, adhocWorkflowManager, workflowTemplateManager, workflowAccessor, workflowContainerManager, eSignaturesConfigurationManager, eSignaturesService, defaultApprovalRolesManager, comalaI18nBean);
        this.contentWorkflowAccessor = contentWorkflowAccessor;
        this.darkFeatureManager = darkFeatureManager;
        this.usersListResolver = usersListResolver;
        this.approvalRolesManager = approvalRolesManager;
        this.licenseManager = licenseManager;
        this.approvalService = approvalService;
        this.stateService = stateService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
    }

    
    @ViewWorkflowPermissionRequired
    @GET
    @Path("/{id}/status")
    @ApiOperation(value = "Returns expandable information regarding the workflow status, allowing the client to expand the required information. Requires workflow visibility permissions", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 204, message = "There is no workflow set on the page."), @ApiResponse(code = 400, message = "Workflow error. Check messages."), @ApiResponse(code = 401, message = "Client is not authenticated."), @ApiResponse(code = 403, message = "No workflow visibility permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response getContentWorkflowStatus(@ApiParam(value = "id of the page", type = "number") @PathParam("id") Long id, @ApiParam(value = "admin mode, returns all actions executable by space admin", type = "boolean") @QueryParam("admin") final boolean admin, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam(value = "if true, public view specific info, like public view messages, are retrieved", type = "boolean") @QueryParam("publishedView") final boolean publishedView) {
        // The primitive publishedView is boxed here because the private overload takes a Boolean.
        // The write endpoints also reach this public overload, so each of them runs a second
        // command after their change.
        return (new AbstractRestResources.WorkflowCommand() {
            protected Response doInCommand(AbstractPage page) {
                return ContentWorkflowResources.this.getContentWorkflowStatus(page, admin, expand, Boolean.valueOf(publishedView));
            }
        }).execute(id);
    }

    @ViewWorkflowPermissionRequired
    @GET
    @Path("/{id}/infobanner")
    @ApiOperation(value = "Returns workflow markup. Requires workflow visibility permissions", response = ContentWorkflowInfobannerResponse.class, hidden = true)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow markup."), @ApiResponse(code = 204, message = "There is no workflow set on the page."), @ApiResponse(code = 400, message = "Workflow error. Check messages."), @ApiResponse(code = 401, message = "Client is not authenticated."), @ApiResponse(code = 403, message = "No workflow visibility permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response getContentWorkflowInfobanner(@ApiParam(value = "id of the page", type = "number") @PathParam("id") Long id, @ApiParam(value = "admin mode, returns all actions executable by space admin", type = "boolean") @QueryParam("admin") final boolean admin, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam(value = "if true, public view specific info, like public view messages, are retrieved", type = "boolean") @QueryParam("publishedView") final boolean publishedView) {
        return (new AbstractRestResources.WorkflowCommand() {
            protected Response doInCommand(AbstractPage page) {
                return ContentWorkflowResources.this.getContentWorkflowInfobanner(page, admin, expand, Boolean.valueOf(publishedView));
            }
        }).execute(id);
    }

    /**
     * Order matters: the licence is checked before any workflow lookup, so an unlicensed instance
     * answers 400 with an error message even for pages without a workflow. The flow is 204 when
     * the page has no workflows, 204 when no page status can be built, and otherwise 200 with the
     * expanded response.
     */
    private Response getContentWorkflowStatus(AbstractPage page, boolean admin, String expand, Boolean publishedView) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received rest request for contentWorkflowStatus(page:%s, admin:%b, expand: %s)", new Object[] { (page != null) ? page.getIdAsString() : "null", Boolean.valueOf(admin), expand }));
        }

        if (!this.licenseManager.isLicensed()) {
            return getContentInvalidLicense();
        }

        // A null PageWorkflows and an empty workflow list both count as no workflow on the page.
        PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null || pageWorkflows.getWorkflows().isEmpty()) {
            return Response.noContent().build();
        }

        // The third argument is passed as true on both the status and infobanner paths, while
        // getParameters passes false; admin and publishedView come from the query.
        WorkflowAction workflowAction = makeWorkflowAction(page, admin, true, publishedView);
        // Group expansion changes the Approval objects in place before the response is built, so
        // the expanded member names appear in the approvals part of the response. The infobanner
        // path skips this step.
        tryToExpandGroupMembers(workflowAction);

        // A WorkflowAction without a page status gives 204, the same as a page with no workflow.
        if (workflowAction != null && workflowAction.getPageStatus() != null) {
            ContentWorkflowResponse contentWorkflowResponse = this.contentWorkflowAccessor.makeContentWorkflowResponse(page, workflowAction, admin, expand);

            log.debug("Returning successfully rest request for contentWorkflowStatus");
            return Response.ok(contentWorkflowResponse).build();
        }

        return Response.noContent().build();
    }

    /**
     * Follows the same licence, empty-workflow and page-status checks as the status read, but adds
     * the rendered states of the page's workflow and leaves group members unexpanded.
     */
    private Response getContentWorkflowInfobanner(AbstractPage page, boolean admin, String expand, Boolean publishedView) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received rest request for contentWorkflowStatus(page:%s, admin:%b, expand: %s)", new Object[] { (page != null) ? page.getIdAsString() : "null", Boolean.valueOf(admin), expand }));
        }

        if (!this.licenseManager.isLicensed()) {
            return getContentInvalidLicense();
        }

        PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null || pageWorkflows.getWorkflows().isEmpty()) {
            return Response.noContent().build();
        }

        WorkflowAction workflowAction = makeWorkflowAction(page, admin, true, publishedView);
        if (workflowAction != null && workflowAction.getPageStatus() != null) {
            ContentWorkflowResponse contentWorkflowResponse = this.contentWorkflowAccessor.makeContentWorkflowResponse(page, workflowAction, admin, expand);
            // Only the first workflow in the page's list supplies the states, even when the page
            // holds more than one.
            Workflow workflow = pageWorkflows.getWorkflows().get(0);
            // Called on the workflow object before it is mapped, so the state list that the mapper
            // produces reflects the read-acknowledgement macro having been moved out of the state.
            workflow.moveReadAckMacroOutOfState();
            RestWorkflow restWorkflow = Mappers.workflowMapper.toRest(workflow);
            List<RestState> states = restWorkflow.states;
            ContentWorkflowInfobannerResponse contentWorkflowInfobannerResponse = adapt(contentWorkflowResponse, states);
            log.debug("Returning successfully rest request for contentWorkflowInfobanner");
            return Response.ok(contentWorkflowInfobannerResponse).build();
        }
        return Response.noContent().build();
    }

    /**
     * Copies each field of the status response by reference into the infobanner shape and adds the
     * mapped states, so lists such as approvals and actions are shared between the two objects
     * rather than duplicated.
     */
    private ContentWorkflowInfobannerResponse adapt(ContentWorkflowResponse contentWorkflowResponse, List<RestState> states) {
        ContentWorkflowInfobannerResponse contentWorkflowInfobannerResponse = new ContentWorkflowInfobannerResponse();
        contentWorkflowInfobannerResponse.workflowName = contentWorkflowResponse.workflowName;
        contentWorkflowInfobannerResponse.state = contentWorkflowResponse.state;
        contentWorkflowInfobannerResponse.publishedState = contentWorkflowResponse.publishedState;
        contentWorkflowInfobannerResponse.approvals = contentWorkflowResponse.approvals;
        contentWorkflowInfobannerResponse.tasks = contentWorkflowResponse.tasks;
        contentWorkflowInfobannerResponse.actions = contentWorkflowResponse.actions;
        contentWorkflowInfobannerResponse.messages = contentWorkflowResponse.messages;
        contentWorkflowInfobannerResponse.displayProgressTracker = contentWorkflowResponse.displayProgressTracker;
        contentWorkflowInfobannerResponse.displaySuppressReadConfirmation = contentWorkflowResponse.displaySuppressReadConfirmation;
        contentWorkflowInfobannerResponse.contributors = contentWorkflowResponse.contributors;
        contentWorkflowInfobannerResponse.roles = contentWorkflowResponse.roles;
        contentWorkflowInfobannerResponse.states = states;
        return contentWorkflowInfobannerResponse;
    }

    /**
     * Builds a 400 answer whose body is a status response carrying a single closeable Error
     * message: a translated title and the licence status HTML. Collections.singletonList makes
     * that message list immutable.
     */
    private Response getContentInvalidLicense() {
        ContentWorkflowResponse response;
        Message invalidLicenseErrorMessage = new Message();
        invalidLicenseErrorMessage.type = "Error";
        invalidLicenseErrorMessage.closeable = true;
        invalidLicenseErrorMessage.title = this.comalaI18nBean.getText("approvalsworkflow.license.invalid");
        invalidLicenseErrorMessage.html = this.licenseManager.getLicenseStatus().getMessageHtml();
        response = new ContentWorkflowResponse();
        response.messages = Collections.singletonList(invalidLicenseErrorMessage);
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(response)
                .build();
    }

    /**
     * For each approval that names groups but no users, tries to list the group members by name,
     * within a cap of MAX_MEMBERS names per approval. Example with MAX_MEMBERS 3 and groups "a,b":
     * a gives [u1,u2] and b gives [u2,u3]; after the duplicate u2 is dropped the result is
     * "u1,u2,u3" with no unexpanded groups. If b gave [u3,u4] instead, the total would reach 4,
     * the loop would stop, and nothing would be set on that approval.
     */
    private void tryToExpandGroupMembers(WorkflowAction workflowAction) {
        // The value 3 applies only while the test flag is on for all users; otherwise the
        // configured maximum is used.
        int MAX_MEMBERS = this.darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.max.group.members.test")
                ? 3
                : this.workflowAdvancedConfigurationManager.getMaxAllowedApproversToShow();

        // Approvals that filter by user are left alone, because an explicit user list already
        // names the approvers.
        if (workflowAction.getApprovals() != null) {
            for (Approval approval : workflowAction.getApprovals()) {
                if (StringUtils.isBlank(approval.getFilterUsers()) && StringUtils.isNotBlank(approval.getFilterGroups())) {
                    // The try sits inside the approval loop, so an exception only skips the
                    // approval being processed and the remaining approvals are still tried.
                    try {
                        List<String> expandedGroupsMembers = new ArrayList<>();
                        List<String> notExpandedGroups = new ArrayList<>();
                        String[] groups = MiscUtils.splitAndTrim(approval.getFilterGroups());
                        for (String groupName : groups) {
                            // Asking for MAX_MEMBERS + 1 names is enough to tell whether a group
                            // is over the cap without reading the whole group. With a cap of 3, a
                            // group of 10 returns 4 names and is treated as too large.
                            List<String> expandedGroupMembers = this.usersListResolver.getUsersFromGroup(groupName, MAX_MEMBERS + 1);

                            // The size test uses this group's own count before duplicates are
                            // removed, so a group is marked unexpanded only when the group by
                            // itself exceeds the cap.
                            if(expandedGroupMembers.size() <= MAX_MEMBERS) {
                                // Removes names already gathered from earlier groups, so a user in
                                // two groups is listed once in the joined result.
                                for (String member: expandedGroupsMembers) {
                                    expandedGroupMembers.remove(member);
                                }
                                expandedGroupsMembers.addAll(expandedGroupMembers);
                            } else {
                                // A group over the cap is kept by name, so the approval can still
                                // show it as a group next to the expanded users.
                                notExpandedGroups.add(groupName);
                            }

                            // Stops reading further groups once the running total passes the cap,
                            // since the check after the loop would discard the result anyway.
                            if (expandedGroupsMembers.size() > MAX_MEMBERS) {
                                break;
                            }
                        }

                        // An approval whose combined members exceed the cap is left untouched and
                        // keeps only its group filter.
                        if (expandedGroupsMembers.size() <= MAX_MEMBERS) {
                            approval.setExpandedGroupsMembers(String.join(",", expandedGroupsMembers), String.join(",", notExpandedGroups));
                        }
                    } catch (Exception exception) {
                        // Unexpected errors are ignored; the approval is left without expanded group members.
                    }
                }
            }
        }
    }

    @GET
    @Path("/{id}/messages")
    @ApiOperation(value = "", hidden = true)
    public Response getContentMessages(@PathParam("id") Long id) {
        return (new AbstractRestResources.WorkflowCommand() {
            protected Response doInCommand(AbstractPage page) {
                return ContentWorkflowResources.this.getContentMessages(page);
            }
        }).execute(id);
    }

    /**
     * Applies the licence and empty-workflow checks, then builds the action with publishedView set
     * to true and returns only the page status messages rather than a full status response.
     */
    private Response getContentMessages(AbstractPage page) {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Received rest request for contentMessages(page:%s)", new Object[] { (page != null) ? page.getIdAsString() : "null" }));
        }

        if (!this.licenseManager.isLicensed()) {
            return getContentInvalidLicense();
        }

        PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows == null || pageWorkflows.getWorkflows().isEmpty()) {
            return Response.noContent().build();
        }

        // The admin flag is false here, so the messages are those built for a non-admin view.
        WorkflowAction workflowAction = makeWorkflowAction(page, false, true, true);
        if (workflowAction != null && workflowAction.getPageStatus() != null) {
            log.debug("Returning successfully rest request for contentMessages");
            return Response.ok(workflowAction.getPageStatus().getMessages()).build();
        }

        return Response.noContent().build();
    }

    /**
     * The approval-operation request is also passed as the parameter-operation type, so the same
     * body can carry parameter values and the approval data together.
     */
    @ReadOnlyAccessBlocked
    @PATCH
    @Path("/{id}/approvals/approve")
    @ViewWorkflowPermissionRequired
    @ApiOperation(value = "Approve an approval on a page. Requires workflow visibility permissions.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request, such as bad credentials when required, etc.  The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated."), @ApiResponse(code = 403, message = "No workflow visibility permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response approve(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final Long id, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam("Approval request with all the info needed to approve the approval: name of the approval is required, user and password are only required when the approval requests credentials, and comment is optional by default (can be changed in the configuration)") final ContentWorkflowApprovalOperation request) {
        return (new AbstractRestResources.WorkflowCommand() {
            protected Response doInCommand(AbstractPage page) throws WorkflowException {
                // Parameters are set before the approval runs, so the approval sees the new
                // values. A WorkflowException from setParameter stops the command before approve
                // is called.
                ContentWorkflowResources.this.updateParameters(page, request);
                ContentWorkflowResources.this.approvalService.approve(page, request.name, request.user, request.password, request.comment);
                // The status is read again with admin and publishedView false, so the response
                // shows the non-admin view after the change.
                return ContentWorkflowResources.this.getContentWorkflowStatus(id, false, expand, false);
            }
        }).execute(id);
    }

    /**
     * Hidden PUT alias. It only forwards, so it runs the same code path as the PATCH endpoint.
     */
    @PUT
    @Path("/{id}/approvals/approve")
    @ApiOperation(value = "", hidden = true)
    public Response approvePut(@PathParam("id") Long id, @QueryParam("expand") String expand, ContentWorkflowApprovalOperation request) {
        return approve(id, expand, request);
    }

    @ReadOnlyAccessBlocked
    @PATCH
    @Path("/{id}/approvals/reject")
    @ViewWorkflowPermissionRequired
    @ApiOperation(value = "Reject and approval on a page. Requires workflow visibility permissions.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request, such as bad credentials when required, etc.  The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated."), @ApiResponse(code = 403, message = "No workflow visibility permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response reject(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final Long id, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam("Rejection request with all the info needed to reject the approval: name of the approval is required, user and password are only required when the approval requests credentials, and comment is optional by default (can be changed in the configuration)") final ContentWorkflowApprovalOperation request) {
        // Mirrors approve: parameters are applied first, then the rejection, then a fresh
        // non-admin status is returned.
        return (new AbstractRestResources.WorkflowCommand() {
            protected Response doInCommand(AbstractPage page) throws WorkflowException {
                ContentWorkflowResources.this.updateParameters(page, request);
                ContentWorkflowResources.this.approvalService.reject(page, request.name, request.user, request.password, request.comment);
                return ContentWorkflowResources.this.getContentWorkflowStatus(id, false, expand, false);
            }
        }).execute(id);
    }

    @PUT
    @Path("/{id}/approvals/reject")
    @ApiOperation(value = "", hidden = true)
    public Response rejectPut(@PathParam("id") Long id, @QueryParam("expand") String expand, ContentWorkflowApprovalOperation request) {
        return reject(id, expand, request);
    }

    @ReadOnlyAccessBlocked
    @ViewWorkflowPermissionRequired
    @PATCH
    @Path("/{id}/approvals/assign")
    @ApiOperation(value = "Assign a user to an approval. Requires workflow visibility permissions.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request. The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated."), @ApiResponse(code = 403, message = "No workflow visibility permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response assign(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final long id, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam("Assignation request with all the info needed: it's mandatory to specify approval name and assignee while comment is optional") final ContentWorkflowApprovalAssignmentOperation request) {
        // Each assignee is validated and assigned in turn, so a rolename that fails validation
        // stops the loop after the earlier assignees are already assigned, and the role list for
        // the space is then not updated.
        return (new AbstractRestResources.WorkflowCommand() {
            public Response doInCommand(AbstractPage page) throws WorkflowException {
                ContentWorkflowResources.this.updateParameters(page, request);
                // Collects the role names given in this request so they can be stored for the
                // space after every assignee is handled; the list may be empty or hold the same
                // name twice.
                List<String> approvalRoles = new ArrayList<>();
                for (Assignee assignee : request.assignees) {
                    // A null rolename skips validation; validateRolename itself also ignores blank
                    // names, so an empty or whitespace-only role passes.
                    if (assignee.rolename != null) {
                        validateRolename(assignee);
                    }
                    ContentWorkflowResources.this.approvalService.assign(page, request.name, assignee, request.comment);
                    if (StringUtils.isNotBlank(assignee.rolename)) {
                        approvalRoles.add(assignee.rolename);
                    }
                }
                // Runs once after the loop with the page's space key, and only when every assignee
                // was processed without an error.
                ContentWorkflowResources.this.approvalRolesManager.updateApprovalRoles(page.getSpaceKey(), approvalRoles);

                return ContentWorkflowResources.this.getContentWorkflowStatus(id, false, expand, false);
            }
        }).execute(id);
    }

    /**
     * Rejects a non-blank role name that is too long or holds HTML-significant characters. Each
     * error text names the assignee's username, and the length error also states the limit.
     */
    private void validateRolename(Assignee assignee) throws WorkflowUserException {
        if (StringUtils.isNotBlank(assignee.rolename)) {
            if (rolenameIsLongerThanMaxLength(assignee.rolename, ApprovalRolesManager.MAX_APPROVAL_ROLES_CHARS)) {
                throw new WorkflowUserException(this.comalaI18nBean.getText("approvalsworkflow.workflow.rolename.maxlength.error", new Object[]{assignee.username, ApprovalRolesManager.MAX_APPROVAL_ROLES_CHARS}));
            }

            if (rolenameContainsSpecialCharacters(assignee.rolename)) {
                throw new WorkflowUserException(this.comalaI18nBean.getText("approvalsworkflow.workflow.rolename.specialcharacters.error", new Object[]{assignee.username}));
            }
        }
    }

    /**
     * The comparison is strict, so a role name exactly as long as the limit is accepted and one
     * character more is rejected.
     */
    private boolean rolenameIsLongerThanMaxLength(String rolename, int maxApprovalRolesChars) {
        return rolename.length() > maxApprovalRolesChars;
    }

    /**
     * Checks for the five characters that carry meaning in HTML markup: the two angle brackets,
     * both quote marks and the ampersand.
     */
    private boolean rolenameContainsSpecialCharacters(String rolename) {
        return rolename.contains("<") || rolename.contains(">") || rolename.contains("\"") || rolename.contains("'") || rolename.contains("&");
    }

    @PUT
    @Path("/{id}/approvals/assign")
    @ApiOperation(value = "", hidden = true)
    public Response assignPut(@PathParam("id") long id, @QueryParam("expand") String expand, ContentWorkflowApprovalAssignmentOperation request) {
        return assign(id, expand, request);
    }

    @ReadOnlyAccessBlocked
    @ViewWorkflowPermissionRequired
    @PATCH
    @Path("/{id}/approvals/unassign")
    @ApiOperation(value = "Unassign a user from an approval. Requires workflow visibility permissions.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request. The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated."), @ApiResponse(code = 403, message = "No workflow visibility permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response unassign(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final long id, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam("Unassign request with all the info needed: it's mandatory to specify approval name and assignee while comment is optional") final ContentWorkflowApprovalAssignmentOperation request) {
        // Unassigns by username only: role names are neither validated nor recorded here. A
        // failure on one assignee leaves the earlier ones already removed.
        return (new AbstractRestResources.WorkflowCommand() {
            public Response doInCommand(AbstractPage page) throws WorkflowException {
                ContentWorkflowResources.this.updateParameters(page, request);
                for (Assignee assignee : request.assignees)
                    ContentWorkflowResources.this.approvalService.unassign(page, request.name, assignee.username, request.comment);
                return ContentWorkflowResources.this.getContentWorkflowStatus(id, false, expand, false);
            }
        }).execute(id);
    }

    @PUT
    @Path("/{id}/approvals/unassign")
    @ApiOperation(value = "", hidden = true)
    public Response unassignPut(@PathParam("id") long id, @QueryParam("expand") String expand, ContentWorkflowApprovalAssignmentOperation request) {
        return unassign(id, expand, request);
    }

    /**
     * Note the parameter order: expand comes before admin. The admin value only affects the status
     * returned after the change, not the state change itself.
     */
    @WorkflowVisibilityPermissionsRequired
    @PUT
    @Path("/{id}/state")
    @ApiOperation(value = "Changes the workflow state on a page. Requires edit page permission.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request. The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated"), @ApiResponse(code = 403, message = "No view permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response changeState(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final long id, @ApiParam(value = "admin mode, returns all actions executable by space admin", type = "string") @QueryParam("expand") final String expand, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "boolean") @QueryParam("admin") final boolean admin, @ApiParam("State request with the info to change state: its mandatory to specify a valid state name") final ContentWorkflowStateOperation request) {
        return (new AbstractRestResources.WorkflowCommand() {
            public Response doInCommand(AbstractPage page) throws WorkflowException {
                // Parameters are set before the transition, so any state logic that reads them
                // sees the new values.
                ContentWorkflowResources.this.updateParameters(page, request);
                ContentWorkflowResources.this.stateService.setState(page, request.name, request.comment);
                return ContentWorkflowResources.this.getContentWorkflowStatus(id, admin, expand, false);
            }
        }).execute(id);
    }

    @ReadOnlyAccessBlocked
    @WorkflowVisibilityPermissionsRequired
    @PATCH
    @Path("/{id}/expirydate")
    @ApiOperation(value = "Changes the expiration date for the current state in a page. Requires the edit page permission and current state to allow due dates to be changed.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request. The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated"), @ApiResponse(code = 403, message = "No view permission on the page."), @ApiResponse(code = 404, message = "No valid page with such id.")})
    public Response updateExpiryDate(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final long id, @ApiParam(value = "admin mode, returns all actions executable by space admin", type = "boolean") @QueryParam("admin") final boolean admin, @ApiParam(value = "[state, states, approvals, actions, tasks] which parts of the workflow response to expand in the response.", type = "string") @QueryParam("expand") final String expand, @ApiParam("State request with the \"expiry\" attribute filled with date in millis, not specifying the attribute or setting it to null will remove the expiration date") final ContentWorkflowStateExpirationOperation request) {
        // Unlike the other write commands, this one applies no request parameters and declares no
        // checked exception. It only replaces the expiry date, which is cleared when parseDate
        // returns null.
        return (new AbstractRestResources.WorkflowCommand() {
            public Response doInCommand(AbstractPage page) {
                ContentWorkflowResources.this.stateService.updateExpiryDate(page, ContentWorkflowResources.this.parseDate(request.expiry));
                return ContentWorkflowResources.this.getContentWorkflowStatus(id, admin, expand, false);
            }
        }).execute(id);
    }

    @PUT
    @Path("/{id}/expirydate")
    @ApiOperation(value = "", hidden = true)
    public Response updateExpiryDatePut(@PathParam("id") long id, @QueryParam("admin") boolean admin, @QueryParam("expand") String expand, ContentWorkflowStateExpirationOperation request) {
        return updateExpiryDate(id, admin, expand, request);
    }

    /**
     * Every map entry is set in the map's iteration order, and the first WorkflowException stops
     * the loop with the earlier entries already applied. An empty map changes nothing and returns
     * the current status.
     */
    @EditPagePermissionRequired
    @WorkflowsAppRequired
    @WorkflowsLiteAppRequired
    @PUT
    @Path("/{id}/parameters")
    @ApiOperation(value = "Update the workflow parameters on a page. Requires the user to have edit page permission.", response = ContentWorkflowResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Workflow status."), @ApiResponse(code = 400, message = "There was an error in request. The detail of the error will be provided as messages."), @ApiResponse(code = 401, message = "Client is not authenticated"), @ApiResponse(code = 403, message = "No edit page permission"), @ApiResponse(code = 404, message = "No valid page with such id or no view permission on the page.")})
    public Response updateParameters(@ApiParam(value = "id of the page", type = "number") @PathParam("id") final long id, @ApiParam(value = "the expansions on the response object [state, states, approvals, actions, tasks]", type = "string") @QueryParam("expand") final String expand, @ApiParam("a map of parameter Id and new value to update.") final Map<String, String> parameters) {
        return (new AbstractRestResources.WorkflowCommand() {
            public Response doInCommand(AbstractPage page) throws WorkflowException {
                for (String parameterId : parameters.keySet())
                    ContentWorkflowResources.this.workflowHandler.setParameter(page, parameterId, parameters.get(parameterId));
                return ContentWorkflowResources.this.getContentWorkflowStatus(id, false, expand, false);
            }
        }).execute(id);
    }

    @WorkflowVisibilityPermissionsRequired
    @WorkflowsAppRequired
    @WorkflowsLiteAppRequired
    @GET
    @Path("/{id}/parameters")
    @ApiOperation(value = "Get the workflow parameters list that can be edited in a page. Requires the user to have edit page permission.", response = WorkflowParametersResponse.class)
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Page Editable Workflow Parameters"), @ApiResponse(code = 204, message = "There are no editable workflow parameters in the page"), @ApiResponse(code = 401, message = "Client is not authenticated"), @ApiResponse(code = 403, message = "No edit page permission"), @ApiResponse(code = 404, message = "No valid page with such id or no view permission on the page.")})
    public Response getParameters(@ApiParam(value = "id of the page", type = "number") @PathParam("id") long id) {
        // Finds the editable parameters by building the action list rather than reading the
        // workflow definition, so only parameters offered as an action to the current user are
        // returned.
        return (new AbstractRestResources.WorkflowCommand() {
            public Response doInCommand(AbstractPage page) {
                // All flags are false here, unlike the status read, which passes true as the third
                // argument.
                WorkflowAction workflowAction = ContentWorkflowResources.this.makeWorkflowAction(page, false, false, false);
                if (workflowAction == null || workflowAction.getPageStatus() == null)
                    return Response.noContent().build();
                // Only the actions part is expanded because the parameter input fields live in the
                // parameters action.
                ContentWorkflowResponse contentWorkflowResponse = ContentWorkflowResources.this.contentWorkflowAccessor.makeContentWorkflowResponse(page, workflowAction, false, "actions");
                // The first action of type parameters wins; if no action has that type, the
                // endpoint answers 204.
                for (ContentAction action : contentWorkflowResponse.actions) {
                    if (action.type.equals("parameters")) {
                        // The cast relies on the type string "parameters" always belonging to a
                        // ParametersAction instance.
                        ContentAction.ParametersAction parameterAction = (ContentAction.ParametersAction)action;
                        return Response.ok(new WorkflowParametersResponse(parameterAction.inputFields)).build();
                    }
                }
                return Response.noContent().build();
            }
        }).execute(id);
    }

    /**
     * Builds a status with a fixed expansion of state, states and approvals. A non-null
     * errorMessage is appended to the page status messages and turns the HTTP status into 400;
     * without one, the answer is 200.
     */
    @Override
    protected Response getStatus(AbstractPage page, Message errorMessage) {
        WorkflowAction workflowAction = makeWorkflowAction(page, false, true, false);
        // The message is added only when a page status exists, but the 400 status still applies
        // when it cannot be attached.
        if (errorMessage != null && workflowAction.getPageStatus() != null)
            workflowAction.getPageStatus().addMessage(errorMessage);
        ContentWorkflowResponse contentWorkflowResponse = this.contentWorkflowAccessor.makeContentWorkflowResponse(page, workflowAction, false, "state,states,approvals");
        return Response.status(((errorMessage == null) ? Response.Status.OK : Response.Status.BAD_REQUEST))
                .entity(contentWorkflowResponse)
                .build();
    }

    /**
     * Applies the optional parameter list carried by a write request; a null request or a null
     * list is a no-op, and entries are set in list order.
     */
    private void updateParameters(AbstractPage page, ContentWorkflowParameterOperation op) throws WorkflowException {
        if (op == null || op.parameters == null)
            return;
        for (ContentWorkflowParameterOperation.Parameter p : op.parameters)
            this.workflowHandler.setParameter(page, p.id, p.value);
    }

    /**
     * Treats the value as milliseconds since the epoch, so 86400000 becomes one day after the
     * epoch, and null stays null so that the expiry date is removed.
     */
    private Date parseDate(Long date) {
        return (date != null) ? new Date(date.longValue()) : null;
    }
    
}
