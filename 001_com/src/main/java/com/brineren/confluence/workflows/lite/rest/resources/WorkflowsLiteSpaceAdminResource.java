/*
 * REST endpoints under /space, guarded by ADMINISTER permission, let a space use one of three
 * bundled workflows (simple, QMS, expiry), switch it on or off, and edit its parameters. Each
 * constructor parses the bundled workflow markup once and keeps handles for each workflow. The
 * private lookup compares a space's workflows against those handles to find the current choice.
 * Each endpoint runs its work inside a RestSpaceCommand for the space key. Most endpoints finish
 * by returning getSpaceLiteSettings, which installs the default workflow itself when none of the
 * three is present.
 */
package com.brineren.confluence.workflows.lite.rest.resources;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.DefaultWorkflowService;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.rest.model.Message;
import com.brineren.confluence.workflow.rest.model.PermissionRequired;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParam;
import com.brineren.confluence.workflow.rest.model.RestWorkflowParamTranslator;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.restv2.model.RestSpaceSettings;
import com.brineren.confluence.workflow.restv2.resources.AbstractRestResource;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/space")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@PermissionRequired("ADMINISTER")
public class WorkflowsLiteSpaceAdminResource extends AbstractRestResource {

    // Parameter names compared with WorkflowParameter.getName(); only these reach the settings
    // response: the four QMS names for the QMS workflow and Due Date for the expiry workflow.
    private final String DUE_DATE_WORKFLOW_PARAMETER = "Due Date";
    private final String QMS_USERS_WORKFLOW_PARAMETER = "Users";
    private final String QMS_GROUPS_WORKFLOW_PARAMETER = "Groups";
    private final String QMS_READ_ACK_QMS_GROUPS_WORKFLOW_PARAMETER = "ReadConfirmationGroups";
    private final String QMS_READ_ACK_QMS_USERS_WORKFLOW_PARAMETER = "ReadConfirmationUsers";

    private final WorkflowService workflowService;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final ComalaI18nBean comalaI18nBean;

    // Handles of the bundled workflows, set by either constructor; the SPACE-typed ones recognise
    // copies inside a space, while defaultWorkflowHandle is the GLOBALE_TEMPLATE handle of the
    // simple workflow and names what gets copied in. A WorkflowException during loading leaves
    // that handle and all later ones null, and no space workflow then matches a null handle.
    private String defaultWorkflowHandle;
    private String simpleWorkflowHandle;
    private String qmsWorkflowHandle;
    private String expiryWorkflowHandle;

    // Looks each collaborator up through PluginContainerManager instead of taking it as an
    // argument, then loads the same bundled workflows as the other constructor.
    @Inject
    public WorkflowsLiteSpaceAdminResource() {
        workflowService = PluginContainerManager.getComponent(WorkflowService.class);
        workflowParameterManager = PluginContainerManager.getComponent(InternalWorkflowParameterManager.class);
        comalaI18nBean = PluginContainerManager.getComponent(ComalaI18nBean.class);
        WorkflowContainerManager workflowContainerManager = PluginContainerManager.getComponent(WorkflowContainerManager.class);
        try {
            Workflow simpleWorkflow = workflowMarkupManager.parseFromWikiMarkup(workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.simple.workflow"));
            simpleWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, simpleWorkflow);
            // The simple workflow gets two handles: the SPACE one identifies it once it sits in a
            // space, the GLOBALE_TEMPLATE one is passed to selectActiveWorkflow when a space has
            // no lite workflow.
            defaultWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, simpleWorkflow);

            Workflow qmsWorkflow = workflowMarkupManager.parseFromWikiMarkup(workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.qms.workflow"));
            qmsWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, qmsWorkflow);

            Workflow expiryWorkflow = workflowMarkupManager.parseFromWikiMarkup(workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.expiry.workflow"));
            expiryWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, expiryWorkflow);
        } catch (WorkflowException ignore) {}
    }

    // Container-wired variant: takes its collaborators as arguments, passes the shared ones to
    // AbstractRestResource, and builds the same handles as the no-argument constructor.
    @Autowired
    public WorkflowsLiteSpaceAdminResource(@ComponentImport final PermissionManager permissionManager,
            @ComponentImport final SpaceManager spaceManager,
            @ComponentImport final PageManager pageManager,
            WorkflowMarkupManager workflowMarkupManager,
            WorkflowsFeatureManager workflowsFeatureManager,
            WorkflowService workflowService,
            InternalWorkflowParameterManager workflowParameterManager,
            WorkflowContainerManager workflowContainerManager,
            ComalaI18nBean comalaI18nBean) {
        super(permissionManager, spaceManager, pageManager, workflowMarkupManager, workflowsFeatureManager, comalaI18nBean);
        this.workflowService = workflowService;
        this.workflowParameterManager = workflowParameterManager;
        this.comalaI18nBean = comalaI18nBean;
        try {
            Workflow simpleWorkflow = workflowMarkupManager.parseFromWikiMarkup(workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.simple.workflow"));
            simpleWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, simpleWorkflow);
            defaultWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, simpleWorkflow);

            Workflow qmsWorkflow = workflowMarkupManager.parseFromWikiMarkup(workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.qms.workflow"));
            qmsWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, qmsWorkflow);

            Workflow expiryWorkflow = workflowMarkupManager.parseFromWikiMarkup(workflowContainerManager.loadSystemWorkflow("workflows_lite/sample.expiry.workflow"));
            expiryWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, expiryWorkflow);
        } catch (WorkflowException ignore) {}
    }

    // Returns the lite workflow's active flag, name, state names, description, handle and the
    // parameters the user may edit.
    @GET
    @Path("/{spaceKey}/settings")
    public Response getSpaceLiteSettings(final @PathParam("spaceKey") String spaceKey) {
        // Each endpoint's work lives in doExecute of an anonymous RestSpaceCommand bound to the
        // space key, and execute() on it produces the response.
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                com.brineren.workflow.model.Workflow selectedWorkflow = getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
                if (selectedWorkflow == null) //not any of the 3 given by default workflows, select default
                {
                    // selectActiveWorkflow calls back into this method on success, so the second
                    // pass finds the freshly copied workflow instead of recursing again.
                    return selectActiveWorkflow(spaceKey, defaultWorkflowHandle);
                }

                String workflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, selectedWorkflow);
                // State names are joined with commas, e.g. states Draft and Approved give
                // "Draft,Approved".
                RestSpaceSettings spaceSettings = new RestSpaceSettings(selectedWorkflow.isActive(), selectedWorkflow.getName(),
                        StringUtils.join(selectedWorkflow.getStateNames(), ","), selectedWorkflow.getDescription());
                spaceSettings.handle = workflowHandle;
                List<WorkflowParameter> workflowParameters = workflowParameterManager.getSpaceWorkflowsParameters(spaceKey, true);
                List<RestWorkflowParam> restWorkflowParams = new ArrayList<>();
                // For the QMS workflow only the four QMS parameters pass, for expiry only Due
                // Date; a handle matching none of the three ends the request with a 400 whose body
                // carries an error message.
                for (WorkflowParameter workflowParameter : workflowParameters) {
                    if (workflowHandle.equals(simpleWorkflowHandle)) {
                        continue; //for the simple workflow just use the default values
                    }
                    if (workflowHandle.equals(qmsWorkflowHandle)) {
                        if (workflowParameter.getName().equals(QMS_USERS_WORKFLOW_PARAMETER) ||
                            workflowParameter.getName().equals(QMS_GROUPS_WORKFLOW_PARAMETER) ||
                            workflowParameter.getName().equals(QMS_READ_ACK_QMS_GROUPS_WORKFLOW_PARAMETER) ||
                            workflowParameter.getName().equals(QMS_READ_ACK_QMS_USERS_WORKFLOW_PARAMETER)) {
                            RestWorkflowParam restWorkflowParam = RestWorkflowParamTranslator.toRest(workflowParameter);
                            // Label and description come from i18n keys built from the parameter
                            // name, e.g. Users reads workflows.lite.qms.parameter.Users and
                            // workflows.lite.qms.parameter.Users.description.
                            restWorkflowParam.setLabel(comalaI18nBean.getText("workflows.lite.qms.parameter." + workflowParameter.getName()));
                            restWorkflowParam.setDescription(comalaI18nBean.getText("workflows.lite.qms.parameter." + workflowParameter.getName() + ".description"));
                            restWorkflowParams.add(restWorkflowParam);
                        }
                        continue;
                    }
                    if (workflowHandle.equals(expiryWorkflowHandle)) {
                        if (workflowParameter.getName().equals(DUE_DATE_WORKFLOW_PARAMETER)) {
                            RestWorkflowParam restWorkflowParam = RestWorkflowParamTranslator.toRest(workflowParameter);
                            restWorkflowParam.setLabel(comalaI18nBean.getText("workflows.lite.expiry.parameter.DueDate"));
                            restWorkflowParam.setDescription(comalaI18nBean.getText("workflows.lite.expiry.parameter.DueDate.description"));
                            restWorkflowParams.add(restWorkflowParam);
                        }
                        continue;
                    }
                    // Reached only for a handle outside the three lite workflows, and only when
                    // the space has at least one parameter, since the loop body must run.
                    Message message = new Message();
                    message.type = "Error";
                    message.closeable = true;
                    message.title = "Can not get workflows settings";
                    message.html = "Invalid workflow";
                    spaceSettings.messages = Collections.singletonList(message);
                    return Response.status(Response.Status.BAD_REQUEST).entity(spaceSettings).build();
                }
                // An empty list is sent when nothing matched, which is always the case for the
                // simple workflow.
                spaceSettings.spaceParams = restWorkflowParams;
                return Response.ok().entity(spaceSettings).build();
            }
        }.execute();
    }

    // Replaces whatever lite workflow the space has with the one named by newWorkflowHandle. That
    // handle must be GLOBALE_TEMPLATE-typed, because the check after copying compares the copy's
    // template handle against it.
    @POST
    @Path("/{spaceKey}/select/{workflowHandle}")
    public Response selectActiveWorkflow(final @PathParam("spaceKey") String spaceKey, final @PathParam("workflowHandle") String newWorkflowHandle) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                com.brineren.workflow.model.Workflow selectedWorkflow = getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
                if (selectedWorkflow != null) {
                    String oldWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, selectedWorkflow);
                    //first remove the current selected workflow from the space
                    workflowService.deleteWorkflow(spaceKey, oldWorkflowHandle);
                    // All parameters returned for the space are unregistered, not only the QMS or
                    // Due Date ones, so none of the old values stay registered for the new
                    // workflow.
                    List<WorkflowParameter> spaceParameters = workflowParameterManager.getSpaceWorkflowsParameters(spaceKey);
                    for (WorkflowParameter param : spaceParameters) {
                        workflowParameterManager.unRegisterWorkflowParameter(spaceKey, param);
                    }
                }
                try {
                    // The space is searched again after copying. A copy whose template handle
                    // differs from the requested one, or no lite workflow at all, becomes a
                    // WorkflowException, so the caller gets handleException's response instead of
                    // settings for the wrong workflow.
                    workflowService.copyWorkflowToSpace(spaceKey, newWorkflowHandle, false);
                    com.brineren.workflow.model.Workflow copiedWorkflow = getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
                    if (copiedWorkflow != null) {
                        String copiedWorkflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, copiedWorkflow);
                        if (!copiedWorkflowHandle.equals(newWorkflowHandle)) {
                            throw new WorkflowException("Selected space workflow was not the expected one");
                        }
                    } else {
                        throw new WorkflowException("Selected workflow was not set");
                    }
                    // On success the response is the fresh settings for the new workflow.
                    return getSpaceLiteSettings(spaceKey);
                } catch (WorkflowException ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    // Activates the space's lite workflow and returns its settings. When the space holds none of
    // the three it returns 204 No Content, and it returns handleException's response if activation
    // throws.
    @PUT
    @Path("/{spaceKey}/enable")
    public Response enableLiteWorkflow(final @PathParam("spaceKey") String spaceKey) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    com.brineren.workflow.model.Workflow selectedWorkflow = getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
                    if (selectedWorkflow != null) {
                        String workflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, selectedWorkflow);
                        workflowService.activateWorkflow(spaceKey, workflowHandle);
                        return getSpaceLiteSettings(spaceKey);
                    }
                } catch (WorkflowException ex) {
                    return handleException(ex);
                }
                return Response.noContent().build();
            }
        }.execute();
    }

    // Deactivates the lite workflow and returns its settings, with no try block around the call;
    // with no lite workflow in the space the result is 204 No Content.
    @PUT
    @Path("/{spaceKey}/disable")
    public Response disableCurrentWorkflow(final @PathParam("spaceKey") String spaceKey) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                com.brineren.workflow.model.Workflow selectedWorkflow = getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
                if (selectedWorkflow != null) {
                    String workflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, selectedWorkflow);
                    workflowService.deactivateWorkflow(spaceKey, workflowHandle);
                    return getSpaceLiteSettings(spaceKey);
                }
                return Response.noContent().build();
            }
        }.execute();
    }

    // Saves the posted parameters only if at least one carries a value. The whole list is then
    // written, empty entries included, and the refreshed settings are returned.
    @PUT
    @Path("/{spaceKey}/params")
    public Response setSpaceParameters(final @PathParam("spaceKey") String spaceKey, final List<RestWorkflowParam> restWorkflowParams) {
        return new RestSpaceCommand(spaceKey) {
            @Override
            public Response doExecute() {
                try {
                    com.brineren.workflow.model.Workflow selectedWorkflow = getCurrentlySelectedLiteWorkflowInSpace(spaceKey);
                    // Example: values "" and null leave allParamEmpty true, while "5" in either
                    // makes it false; an empty list also leaves it true.
                    boolean allParamEmpty = true;
                    for (RestWorkflowParam param : restWorkflowParams) {
                        // && binds tighter than ||, so a parameter counts as filled when its value
                        // is non-empty, or when it is a DURATION with a non-blank value.
                        if ( param.getValue() != null && !param.getValue().isEmpty() ||
                            param.getType() == WorkflowParameterType.DURATION && StringUtils.isNotBlank(param.getValue())) {
                            allParamEmpty = false;
                        }
                    }
                    if (!allParamEmpty) {
                        for (RestWorkflowParam param : restWorkflowParams) {
                            workflowParameterManager.setSpaceWorkflowParameter(spaceKey, RestWorkflowParamTranslator.toModel(param));
                        }
                    } else if (selectedWorkflow != null && selectedWorkflow.isActive()) {
                        throw new WorkflowException("Can not set empty parameters in an active workflow");
                    }
                    return getSpaceLiteSettings(spaceKey);
                } catch (com.brineren.workflow.WorkflowException ex) {
                    return handleException(ex);
                }
            }
        }.execute();
    }

    //returns the first space workflow whose handle matches one of the lite workflows
    private com.brineren.workflow.model.Workflow getCurrentlySelectedLiteWorkflowInSpace(String spaceKey) {
        // Handles are built with the SPACE type to match the fields set in the constructors. The
        // order of getWorkflows decides which one is returned if several lite workflows are
        // present, and null means none matched.
        List<com.brineren.workflow.model.Workflow> spaceWorkflows = workflowService.getWorkflows(spaceKey);
        for (com.brineren.workflow.model.Workflow workflow : spaceWorkflows) {
            String workflowHandle = DefaultWorkflowService.createHandle(Workflow.WorkflowType.SPACE, workflow);
            if (workflowHandle.equals(simpleWorkflowHandle) ||
                workflowHandle.equals(qmsWorkflowHandle) ||
                workflowHandle.equals(expiryWorkflowHandle)) {
                return workflow;
            }
        }
        return null;
    }
}
