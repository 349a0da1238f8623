/*
 * Exposes a JAX-RS GET endpoint under /auditlog that lets an application administrator delete
 * workflow audit records for a space key. The class-level annotations require web sudo and the
 * workflows app for every request. Spring supplies the application context before calling
 * afterPropertiesSet, and that method looks up the audit service bean by name only when the
 * feature manager reports the workflows app. clearLog checks the ADMINISTER permission on the
 * whole application, then casts the looked-up service to its default implementation to call
 * removeAllRecords.
 */
package com.brineren.confluence.workflow.audit.rest;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.brineren.confluence.adhocworkflows.rest.AbstractAdhocResources;
import com.brineren.confluence.adhocworkflows.rest.permissions.WorkflowsAppRequired;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.users.UserSearchManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.audit.DefaultWorkflowAuditService;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.audit.WorkflowAuditService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * REST resources for the audit log
 */
@WebSudoRequired
@WorkflowsAppRequired
@Path("/auditlog")
public class AuditLogResources extends AbstractAdhocResources implements ApplicationContextAware, InitializingBean {

    /**
     * Kept only so afterPropertiesSet can fetch the audit service bean by name.
     */
    private ApplicationContext applicationContext;
    /**
     * Set once during initialization; it stays null when the workflows app is not reported at that
     * moment.
     */
    private WorkflowAuditService workflowAuditService;

    /**
     * All collaborators go to the base class; permissionManager and workflowsFeatureManager used
     * below are the inherited fields.
     */
    public AuditLogResources(PageManager pageManager, PermissionManager permissionManager, WorkflowPermissionManager workflowPermissionManager, SpaceManager spaceManager, SpacePermissionManager spacePermissionManager, AccessModeService accessModeService, WorkflowsFeatureManager workflowsFeatureManager, WorkflowConfigurationManager workflowConfigurationManager, WorkflowHandler workflowHandler, UserSearchManager userSearchManager, BootstrapManager bootstrapManager, ComalaI18nBean comalaI18nBean) {
        super(pageManager, permissionManager, workflowPermissionManager, spaceManager, spacePermissionManager, accessModeService, workflowsFeatureManager, workflowConfigurationManager, workflowHandler, userSearchManager, bootstrapManager, comalaI18nBean);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checked only once at bean initialization, so a later change in the app state does not
        // reassign the service.
        if (workflowsFeatureManager.isWorkflowsApp()) {
            // Lookup by the bean name defaultWorkflowAuditService, requiring that bean to be a
            // WorkflowAuditService; Spring throws a BeansException if it is missing or of another
            // type.
            workflowAuditService = applicationContext.getBean("defaultWorkflowAuditService", WorkflowAuditService.class);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Handles GET /auditlog/clear?key=SPACEKEY; the key is passed on unchanged, and is null when
     * the parameter is absent.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/clear")
    public Response clearLog(@QueryParam("key") String spaceKey) {

        // Code below checks administrator access.
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
            // Users without application-wide ADMINISTER get 403 with no body, and no record is
            // removed.
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        ((DefaultWorkflowAuditService) workflowAuditService).removeAllRecords(spaceKey);

        // Success is a 200 with an empty body.
        return Response.ok().build();
    }
}
