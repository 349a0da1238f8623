/*
 * Base for REST resources that run each endpoint's work inside a RestCommand. The command's
 * execute first calls validate, which checks edition annotations on the enclosing resource class
 * or method and then each PermissionRequired permission against a target, and only then runs
 * doExecute. Any Exception from those steps becomes a JSON error response with a status code, so
 * endpoints return a Response instead of throwing. RestSpaceCommand and RestPageCommand change
 * only the permission target, to a space found by key or content found by id. The other helpers
 * convert domain workflows into REST models, validating the generated markup, and build 400
 * responses for mapping failures.
 */
package com.brineren.confluence.workflow.restv2.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsLiteAppRequired;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.restv2.accessor.MarkupValidationException;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflow.restv2.model.RestWorkflowTranslation;
import com.brineren.confluence.workflow.restv2.model.mappers.MapperException;
import com.brineren.confluence.workflow.restv2.model.mappers.Mappers;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.Workflow;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestResource {
    private static final Logger log = LoggerFactory.getLogger(AbstractRestResource.class);
    /**
     * execute looks for this prefix in an exception message to tell an edition check failure
     * (answered 404) from a user permission failure (answered 403).
     */
    protected static final String APPLICATION_PERMISSION_ERROR = "The application has no permission over ";

    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;
    protected final PageManager pageManager;
    protected final WorkflowMarkupManager workflowMarkupManager;
    protected WorkflowsFeatureManager workflowsFeatureManager;
    protected final ComalaI18nBean comalaI18nBean;

    /**
     * Looks every collaborator up through PluginContainerManager; the other constructor takes them
     * as arguments instead.
     */
    public AbstractRestResource() {
        this.permissionManager = PluginContainerManager.getComponent(PermissionManager.class);
        this.spaceManager = PluginContainerManager.getComponent(SpaceManager.class);
        this.pageManager = PluginContainerManager.getComponent(PageManager.class);
        this.workflowMarkupManager = PluginContainerManager.getComponent(WorkflowMarkupManager.class);
        this.workflowsFeatureManager = PluginContainerManager.getComponent(WorkflowsFeatureManager.class);
        this.comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
    }

    public AbstractRestResource(PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager,
                                WorkflowMarkupManager workflowMarkupManager, WorkflowsFeatureManager workflowsFeatureManager, ComalaI18nBean comalaI18nBean){
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.workflowMarkupManager = workflowMarkupManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }


    public abstract class RestCommand {

        /**
         * getClass() is the anonymous command subclass, so its enclosing class is the resource and
         * its enclosing method is the endpoint. The command must therefore be declared inside the
         * endpoint method whenever the class itself lacks the annotation.
         */
        protected boolean hasAnnotation(Class clazz) {
            return (null != getClass().getEnclosingClass().getAnnotation(clazz)) || (null != getClass().getEnclosingMethod().getAnnotation(clazz));
        }

        /**
         * This method will either return the annotation on the method, or the annotation on the class, or null
         * if it is not present.
         * @param method the method to get the annotation from
         * @return the annotation within the method or class, or null if neither is present.
         */
        protected PermissionRequired getAnnotationIfExists(Method method) {
            // A method-level annotation wins; the class's own declared annotation is only a
            // fallback.
            PermissionRequired annotation = method.getAnnotation(PermissionRequired.class);
            if (annotation != null) {
                return annotation;
            }

            return method.getDeclaringClass().getDeclaredAnnotation(PermissionRequired.class);
        }

        protected RestCommand validate() throws ApplicationPermissionException {
            boolean allowed = true;
            boolean skip = false;
            // A passing full-edition check sets skip, so the lite check is not made. If it fails,
            // a method that also carries the lite annotation can still pass on the lite edition.
            // For example, with both annotations, isWorkflowsApp false and isWorkflowsLiteApp
            // true, allowed ends true.
            if (hasAnnotation(WorkflowsAppRequired.class)) {
                skip = allowed = workflowsFeatureManager.isWorkflowsApp();
            }
            if (!skip && hasAnnotation(WorkflowsLiteAppRequired.class)) {
                allowed = workflowsFeatureManager.isWorkflowsLiteApp();
            }
            // This message starts with APPLICATION_PERMISSION_ERROR, so execute answers it with
            // 404.
            if (!allowed) {
                throw new ApplicationPermissionException(APPLICATION_PERMISSION_ERROR + getClass().getEnclosingClass().getName() + ":" + getClass().getEnclosingMethod().getName());
            }

            PermissionRequired annotation = getAnnotationIfExists(getClass().getEnclosingMethod());
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();
            // The target is resolved before the permission loop, once per call, even when no
            // PermissionRequired annotation is present.
            Object target = getValidationTarget();

            if (annotation != null) {
                // Every listed permission must hold; the first one missing throws, and an empty
                // list checks nothing.
                for (String permission : annotation.value()) {
                    if (!permissionManager.hasPermission(user, Permission.forName(permission), target)) {
                        // This message lacks the application prefix, so execute answers it with
                        // 403.
                        throw new ApplicationPermissionException((user != null ? user.getName() : "Anonymous user") + " has no " + permission + " permission over " + target);
                    }
                }
            }

            return this;
        }

        /**
         * The default target is the whole application; subclasses override it to check against a
         * space or a page.
         */
        public Object getValidationTarget() {
            return PermissionManager.TARGET_APPLICATION;
        }

        public abstract Response doExecute() throws WorkflowException, MarkupValidationException;

        public final Response execute() {
            try {
                // Validation always runs first, so doExecute is never reached when a check throws.
                return this.validate().doExecute();
            } catch (ApplicationPermissionException e) {
                if (e.getMessage().contains(APPLICATION_PERMISSION_ERROR)) {
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.NOT_FOUND.getStatusCode());
                    // Both permission branches put the HTML-escaped exception message into the
                    // localized "workflows.workflow.error" text.
                    error.put("message", comalaI18nBean.getText("workflows.workflow.error", new String[]{StringEscapeUtils.escapeHtml4(e.getMessage())}));
                    return Response.status(Response.Status.NOT_FOUND).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                } else {
                    JSONObject error = new JSONObject();
                    error.put("status", Response.Status.FORBIDDEN.getStatusCode());
                    error.put("message", comalaI18nBean.getText("workflows.workflow.error", new String[]{StringEscapeUtils.escapeHtml4(e.getMessage())}));
                    return Response.status(Response.Status.FORBIDDEN).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
                }
            } catch(MarkupValidationException ex){
                JSONObject error = new JSONObject();
                error.put("status", Response.Status.BAD_REQUEST.getStatusCode());
                error.put("message", StringEscapeUtils.escapeHtml4(ex.getMessage()));
                return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            } catch (WorkflowException e) {
                JSONObject error = new JSONObject();
                error.put("status", Response.Status.BAD_REQUEST.getStatusCode());
                error.put("message",comalaI18nBean.getText("approvalsworkflow.workflow.error", new String[]{StringEscapeUtils.escapeHtml4(e.getMessage())}));
                return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject error = new JSONObject();
                error.put("status", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                error.put("message", e.getMessage() != null ? StringEscapeUtils.escapeHtml4(e.getMessage()) : "Internal server error");
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
            }
        }
    }

    public abstract class RestSpaceCommand extends RestCommand {
        private String spaceKey;
        public RestSpaceCommand(String spaceKey){
            this.spaceKey = spaceKey;
        }
        @Override
        public Object getValidationTarget() {
            // The space is looked up by key on each validation and becomes the object the
            // permissions are checked against.
            return spaceManager.getSpace(spaceKey);
        }
    }

    public abstract class RestPageCommand extends RestCommand {
        private long contentId;
        public RestPageCommand(long contentId){
            this.contentId = contentId;
        }
        @Override
        public Object getValidationTarget() {
            // The content is looked up by id and becomes the permission target.
            return pageManager.getById(contentId);
        }
    }


    protected Response getSingleWorkflowResponse(List<Workflow> workflowsList, String workflowId){
        try {
            // Streams are lazy and findFirst stops at the first match, so peek and map run only on
            // the first workflow whose handle equals workflowId. Only that workflow has its
            // read-acknowledgement macro moved and is mapped. A null workflowId matches nothing.
            Optional<RestWorkflow> optionalRestWorkflow = workflowsList
                    .stream()
                    .filter( w -> ((com.brineren.confluence.workflow.Workflow) w).getHandle().equals(workflowId))
                    .peek(this::moveReadAckMacroOutsideState)
                    .map(this::toRest)
                    .findFirst();
            if(optionalRestWorkflow.isPresent()) {
                return Response.ok(optionalRestWorkflow.get()).build();
            }

            // 204 with no body when no workflow has the requested handle.
            return Response.noContent().build();
        } catch (MapperException ex) {
            return handleException(ex);
        }
    }
    
    protected RestWorkflow toRest(Workflow workflow) {
        String workflowHandle = ((com.brineren.confluence.workflow.Workflow) workflow).getHandle();
        RestWorkflow restWorkflow = Mappers.workflowMapper.toRest((com.brineren.confluence.workflow.Workflow) workflow);
        // The key is set from the handle before validation, so the validated object is the one
        // returned.
        restWorkflow.key = workflowHandle;
        try {
            workflowMarkupManager.validateJsonMarkup(restWorkflow);
        } catch (MarkupValidationException ex) {
            log.debug("Validation error in the markup generated");
            ex.getErrors().forEach(error -> {
                log.debug("  - " + error);
            });
        }
        return restWorkflow;
    }
    

    protected <T> T toAbstractRest(Workflow workflow) {
        RestWorkflow restWorkflow = toRest(workflow);
        // Only on the lite edition with a non-blank name is the model wrapped with translations.
        // In every other case the plain RestWorkflow is returned, so callers must accept either
        // type, since the cast to T is unchecked.
        if(StringUtils.isNotBlank(workflow.getName()) && workflowsFeatureManager.isWorkflowsLiteApp()){
            // The i18n key suffix is the name with all whitespace removed and lowercased. For
            // example, "Document Approval" gives "documentapproval", looked up as
            // "workflow.picker.name.documentapproval" and
            // "workflow.picker.description.documentapproval".
            String workflowName = StringUtils.deleteWhitespace(workflow.getName()).toLowerCase();
            String nameTranslation = comalaI18nBean.getText("workflow.picker.name." + workflowName);
            String descriptionTranslation = comalaI18nBean.getText("workflow.picker.description." + workflowName);
            RestWorkflowTranslation restWorkflowTranslation = new RestWorkflowTranslation(restWorkflow, nameTranslation, descriptionTranslation);
            return (T) restWorkflowTranslation;
        }
        return (T) restWorkflow;
    }


    /**
     * Answers 400 with the exception message and, when present, the cause's message. The whole
     * JSON string is sent as built.
     */
    protected Response handleException(Exception e) {
        log.error("Exception caught during mapping process", e);
        JSONObject error = new JSONObject();
        error.put("status", Response.Status.BAD_REQUEST.getStatusCode());
        error.put("message", StringEscapeUtils.escapeHtml4(e.getMessage()));
        if (e.getCause() != null)
            error.put("cause", StringEscapeUtils.escapeHtml4(e.getCause().getMessage()));
        return Response.status(Response.Status.BAD_REQUEST).entity(error.toString()).type(MediaType.APPLICATION_JSON).build();
    }

    protected void moveReadAckMacroOutsideState(Workflow workflow){
        // Workflows of any other type are left unchanged.
        if(workflow instanceof com.brineren.confluence.workflow.Workflow){
            ((com.brineren.confluence.workflow.Workflow) workflow).moveReadAckMacroOutOfState();
        }
    }

}
