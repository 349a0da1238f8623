/*
 * Base class for admin REST resources. It holds the Confluence and workflow services the endpoints
 * use, taken either from the plugin container or by injection, plus helpers that turn workflows
 * into RestWorkflow objects, error XHTML into JSON, and exceptions into 400 responses. An endpoint
 * wraps its work in a RestCommand or RestPageCommand declared inside the resource method.
 * execute() checks the edition annotations on that class and method, then checks the
 * PermissionRequired permissions for the user on the current thread, and only then runs
 * doExecute(). Edition failures become 404 responses and permission failures become 403.
 */
package com.brineren.confluence.workflow.rest.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhoc.dao.AdhocWorkflowDao;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestWorkflow;
import com.brineren.workflow.model.Workflow;
import com.brineren.workflow.template.WorkflowTemplateManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractAdminRestResource {

    private static final Logger log = LoggerFactory.getLogger(AbstractAdminRestResource.class);

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;
    protected final WorkflowTemplateManager workflowTemplateManager;
    protected final AdhocWorkflowDao adhocWorkflowDao;
    protected final WorkflowsFeatureManager workflowsFeatureManager;
    protected final PageManager pageManager;

    public static final String UPDATE_PARAM_NAME = "name";
    public static final String UPDATE_PARAM_LABEL = "label";
    public static final String UPDATE_PARAM_DESCRIPTION = "description";
    public static final String UPDATE_PARAM_MARKUP = "markup";

    //Components looked up from the plugin container
    public AbstractAdminRestResource(){
        permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
        // The template manager is looked up by the name "workflowTemplateManager", which matches
        // the @Qualifier on the injecting constructor.
        workflowTemplateManager = PluginContainerManager.getComponent("workflowTemplateManager", WorkflowTemplateManager.class);
        adhocWorkflowDao = PluginContainerManager.getComponent(AdhocWorkflowDao.class);
	    workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
	    pageManager = PluginContainerManager.getComponent(PageManager.class);
    }

    public AbstractAdminRestResource(PermissionManager permissionManager, SpaceManager spaceManager, @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
                                     AdhocWorkflowDao adhocWorkflowDao, WorkflowsFeatureManager workflowsFeatureManager, PageManager pageManager){
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.workflowTemplateManager = workflowTemplateManager;
        this.adhocWorkflowDao = adhocWorkflowDao;
	    this.workflowsFeatureManager = workflowsFeatureManager;
	    this.pageManager = pageManager;
    }

    //Command whose permissions are checked against the page with the given content id
    public abstract class RestPageCommand extends RestCommand {

        private final long contentId;

        public RestPageCommand(long contentId) {
            super();
            this.contentId = contentId;
        }

        @Override
        public Object getValidationTarget() {
            // The page is fetched at validation time. Because this command calls super() and
            // leaves spaceKey null, validate() always checks permissions against this page.
            return pageManager.getById(contentId);
        }
    }

    //Access is decided by the annotations on the enclosing rest class and method
    public abstract class RestCommand {

        /**
         * When this is null, the permission target comes from getValidationTarget() instead of a
         * space.
         */
        private String spaceKey = null;

        public RestCommand() {
        }

        public RestCommand(String spaceKey) {
            this.spaceKey = spaceKey;
        }

        private RestCommand validate() throws ApplicationPermissionException {
            final Method enclosingMethod = getClass().getEnclosingMethod();
	        boolean allowed = true;
	        boolean skip = false;

	        // check if enabled installed version matches (WorkflowsAppRequired)
	        if (null != getClass().getEnclosingClass().getAnnotation(WorkflowsAppRequired.class)
		        || null != enclosingMethod.getAnnotation(WorkflowsAppRequired.class)) {
		         // When WorkflowsAppRequired is present, skip takes the full-app result, so a
		         // method tagged with both annotations passes on either edition: on the full app
		         // the Lite check is bypassed, and on Lite the check below decides. With neither
		         // annotation, allowed stays true.
		         skip = allowed = workflowsFeatureManager.isWorkflowsApp();
	        }

	        // check if enabled installed version matches (WorkflowsLiteAppRequired) skipping if already allowed
	        if (!skip && (null != getClass().getEnclosingClass().getAnnotation(WorkflowsLiteAppRequired.class)
		        || null != enclosingMethod.getAnnotation(WorkflowsLiteAppRequired.class))) {
		        // This overwrites a false left by the full-app check. With only
		        // WorkflowsAppRequired on a Lite install, allowed stays false and the call ends in
		        // a 404.
		        allowed = workflowsFeatureManager.isWorkflowsLiteApp();
	        }

            // if not, resource not found / not available
	        if (!allowed) {
		        // The message starts with APPLICATION_PERMISSION_ERROR and ends with the enclosing
		        // class name, a colon, and the method name. That prefix is what lets execute()
		        // answer 404 rather than 403.
		        throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR +
				        getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName());
	        }

            // then check permission
            final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // The annotation is read only from the enclosing method, never from the class.
            final PermissionRequired annotation = enclosingMethod.getAnnotation(PermissionRequired.class);
            // if spaceKey is set then it is a space related request
            final Object target = spaceKey != null ? spaceManager.getSpace(spaceKey) : getValidationTarget();

            // Every listed permission must be granted on the target, and the first missing one
            // throws. That message is just user + "", which gives "null" for a null user; it lacks
            // the marker prefix and so becomes a 403. An empty value list grants access.
            for(String permission: annotation.value()) {
                if (!permissionManager.hasPermission(user, Permission.forName(permission), target)) {
                    throw new ApplicationPermissionException(user + "");
                }
            }
            return this;
        }

        /**
         * Commands with no space key and no page are checked against application-wide permissions.
         */
        public Object getValidationTarget(){
            return PermissionManager.TARGET_APPLICATION;
        }

        public abstract Response doExecute();

        /**
         * Only ApplicationPermissionException is turned into a response here. Any other exception
         * from validate() or doExecute() propagates, and the message is HTML4-escaped before it
         * goes into the body.
         */
        public Response execute() {
            Response response;
            try {
                response = validate().doExecute();
            } catch (ApplicationPermissionException e) {
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) {
	                response = Response.status(Response.Status.NOT_FOUND).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                } else {
                    response = Response.status(Response.Status.FORBIDDEN).entity(StringEscapeUtils.escapeHtml4(e.getMessage())).build();
                }
            }
            return response;
        }

    }

	/**
	 * execute() classifies failures with contains(), so any permission message that includes this
	 * text is answered with 404.
	 */
	private static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    /**
     * Uses the workflow's own markup; the overload below lets the caller pass different markup.
     */
    protected RestWorkflow buildRestWorkflow(Workflow workflow) {
        return buildRestWorkflow(workflow, workflow.getWorkflowMarkup());
    }

    protected RestWorkflow buildRestWorkflow(Workflow workflow, String markup) {
        // The workflow must be the confluence Workflow subtype; any other implementation makes
        // this cast throw ClassCastException.
        String workflowHandle = ((com.brineren.confluence.workflow.Workflow) workflow).getHandle();
        com.brineren.confluence.workflow.Workflow.WorkflowType workflowType = ((com.brineren.confluence.workflow.Workflow) workflow).getType();

        RestWorkflow restWorkflow = new RestWorkflow(workflow);
        // global is true only for LINKED_SPACE and GLOBALE_TEMPLATE, and page is always false
        // here.
        restWorkflow.global = workflowType == com.brineren.confluence.workflow.Workflow.WorkflowType.LINKED_SPACE || workflowType == com.brineren.confluence.workflow.Workflow.WorkflowType.GLOBALE_TEMPLATE;
        restWorkflow.page = false;
        restWorkflow.handle = workflowHandle;

        // A blank or null error message leaves errorMessage as the RestWorkflow constructor set
        // it.
        if(StringUtils.isNotBlank(workflow.getErrorMessage())){
            restWorkflow.errorMessage = workflow.getErrorMessage();
        }

        restWorkflow.markup = markup;
        return restWorkflow;
    }

    protected List<RestWorkflow> buildRestWorkflowList(List<Workflow> workflows){
        // Null input yields an immutable empty list.
        if(workflows == null) return Collections.emptyList();

        // This is the same mapping as buildRestWorkflow except for where the markup comes from. A
        // workflow with a non-blank error message gets its markup from
        // adhocWorkflowDao.getWorkflowTemplateBody with a null first argument and its name; the
        // others use getWorkflowMarkup().
        return workflows.stream().map((Workflow w) -> {
            String workflowHandle = ((com.brineren.confluence.workflow.Workflow) w).getHandle();
            com.brineren.confluence.workflow.Workflow.WorkflowType workflowType = ((com.brineren.confluence.workflow.Workflow) w).getType();

            RestWorkflow restWorkflow = new RestWorkflow(w);
            restWorkflow.global = workflowType == com.brineren.confluence.workflow.Workflow.WorkflowType.LINKED_SPACE || workflowType == com.brineren.confluence.workflow.Workflow.WorkflowType.GLOBALE_TEMPLATE;
            restWorkflow.page = false;
            restWorkflow.handle = workflowHandle;

            if(StringUtils.isNotBlank(w.getErrorMessage())){
                String body = adhocWorkflowDao.getWorkflowTemplateBody(null, w.getName());
                restWorkflow.markup = body;
                restWorkflow.errorMessage = w.getErrorMessage();
            } else {
                restWorkflow.markup = w.getWorkflowMarkup();
            }

            return restWorkflow;
        }).collect(Collectors.toList());
    }

    /**
     * For example, "Bad<br/><div class=\"error\">x</div><div class=\"error\">y</div>" becomes a
     * messages array with two entries, each of type "error" and title "Bad", with html "x" and
     * "y".
     */
    protected String convertXHtmlToJson(String xHtml) {

        String errorStart = "<div class=\"error\">";
        String errorEnd = "</div>";

        if (StringUtils.contains(xHtml, errorStart)) {

            // Each html value stops at the first "</div>" after its opening tag, so a nested div
            // inside an error is cut at the inner closing tag.
            String[] errorsInHtml = StringUtils.substringsBetween(xHtml, errorStart, errorEnd);
            // The empty open string matches at position 0, so the shared title is all text before
            // the first error div, with every "<br/>" removed.
            String errorTitle = StringUtils.substringBetween(xHtml, "", errorStart).replace("<br/>", "");

            JsonObject jsonResponse = new JsonObject();
            JsonArray errorList = new JsonArray();
            for (String error : errorsInHtml) {
                JsonObject jsonError = new JsonObject();
                jsonError.addProperty("type", "error");
                jsonError.addProperty("title", errorTitle);
                jsonError.addProperty("html", error);
                errorList.add(jsonError);
            }

            jsonResponse.add("messages", errorList);
            return jsonResponse.toString();

        } else {
            // Input with no error div, including null, is returned unchanged.
            return xHtml;
        }
    }

    protected void moveReadAckMacroOutsideState(Workflow workflow) {
        // Workflows of any other type are left untouched.
        if (workflow instanceof com.brineren.confluence.workflow.Workflow) {
            ((com.brineren.confluence.workflow.Workflow) workflow).moveReadAckMacroOutOfState();
        }
    }

    /**
     * Common behaviour between rest calls. The stacktrace goes to the log file while only the escaped
     * messages are sent back in the rest call
     *
     * @param e exception to process
     * @return an REST response representing the output error payload
     */
    protected Response handleException(Exception e) {
        log.error("Exception caught during mapping process", e);
        JSONObject error = new JSONObject();
        // The status is 400 whatever the exception type, in both the JSON body and the HTTP
        // status.
        error.put("status", Response.Status.BAD_REQUEST.getStatusCode());
        error.put("message", StringEscapeUtils.escapeHtml4(e.getMessage()));
        // Only the direct cause's message is added; causes further down the chain are not.
        if (e.getCause() != null) {
            error.put("cause", StringEscapeUtils.escapeHtml4(e.getCause().getMessage()));
        }
        return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
    }
}
