/*
 * Lists, creates, edits, activates, copies and deletes workflows for a space or for the global
 * store. Each workflow is addressed by a string handle: a type prefix followed by the decimal hash
 * code of the workflow's name. Incoming handles are decoded in two steps. The prefix gives the
 * type. The name is found by reloading the matching store and looking for a name with the same
 * hash code. The call then goes to the container manager, the linked-template manager or the
 * template manager, depending on the type. Listing methods set the handle, type and active flag
 * directly on the workflow objects the managers return, casting them to the package-local Workflow
 * type.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.accesor.PageWorkflowsAccessor;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowService implements WorkflowService {

    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowService.class);

    /**
     * Handle prefixes. No prefix is the start of another: "spaceworkflow-" has a hyphen where
     * "spaceworkflowtemplate-" has a "t". So the startsWith checks in the decoders give the same
     * result in any order.
     */
    public static final String SPACE_WORKFLOW_ID = "spaceworkflow-";
    public static final String SPACE_WORKFLOW_TEMPLATE_ID = "spaceworkflowtemplate-";
    public static final String LINKED_GLOBAL_TEMPLATE_ID = "linkedglobaltemplate-";
    public static final String GLOBAL_TEMPLATE_ID = "globaltemplate-";

    private final WorkflowContainerManager workflowContainerManager;
    private final LinkedTemplateManager linkedTemplateManager;
    private final WorkflowParser workflowParser;
    private final WorkflowTemplateManager workflowTemplateManager;
    private final SpaceManager spaceManager;
    private final AdhocWorkflowManager adhocWorkflowManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final ComalaI18nBean comalaI18nBean;
    private final PageWorkflowsAccessor pageWorkflowsAccessor;

    public DefaultWorkflowService(WorkflowContainerManager workflowContainerManager,
                                  LinkedTemplateManager linkedTemplateManager,
                                  WorkflowParser workflowParser,
                                  @Qualifier("workflowTemplateManager") WorkflowTemplateManager workflowTemplateManager,
                                  @ComponentImport SpaceManager spaceManager,
                                  AdhocWorkflowManager adhocWorkflowManager,
                                  WorkflowsFeatureManager workflowsFeatureManager,
                                  ComalaI18nBean comalaI18nBean,
                                  PageWorkflowsAccessor pageWorkflowsAccessor) {

        this.workflowContainerManager = workflowContainerManager;
        this.linkedTemplateManager = linkedTemplateManager;
        this.workflowParser = workflowParser;
        this.workflowTemplateManager = workflowTemplateManager;
        this.spaceManager = spaceManager;
        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
        this.pageWorkflowsAccessor = pageWorkflowsAccessor;
    }

    /**
     * Linked global templates come first, sorted by name ignoring case, followed by the space's
     * production workflows sorted the same way. For linked entries, active reflects whether the
     * template is shown in this space, not the template's own flag.
     */
    @Override
    public List<com.brineren.workflow.model.Workflow> getWorkflows(String spaceKey) {
        List<com.brineren.workflow.model.Workflow> linkedWorkflows = linkedTemplateManager.getLinkedTemplates(spaceKey);
        // set specific handle
        for (com.brineren.workflow.model.Workflow workflow : linkedWorkflows) {
            ((Workflow) workflow).setHandle(createHandle(Workflow.WorkflowType.LINKED_SPACE, workflow));
            ((Workflow) workflow).setType(Workflow.WorkflowType.LINKED_SPACE);
            ((Workflow) workflow).setActive(workflowContainerManager.isGlobalWorkflowTemplateActive(spaceKey, workflow.getName()));
        }

        // The sorted copy is a new list, so appending the space workflows below leaves the list
        // returned by the linked-template manager untouched.
        List<com.brineren.workflow.model.Workflow> workflows = linkedWorkflows.stream()
                .sorted(Comparator.comparing(com.brineren.workflow.model.Workflow::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());

        List<Workflow> spaceWorkflows = workflowContainerManager.getAllProductionWorkflows(spaceKey);
        for (Workflow workflow : spaceWorkflows) {
            workflow.setHandle(createHandle(Workflow.WorkflowType.SPACE, workflow));
            workflow.setType(Workflow.WorkflowType.SPACE);
        }
        List<com.brineren.workflow.model.Workflow> sortedLstSpaceWorkflow = spaceWorkflows.stream()
                .sorted(Comparator.comparing(com.brineren.workflow.model.Workflow::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        // append the space workflows after the linked ones
        workflows.addAll(sortedLstSpaceWorkflow);

        return workflows;
    }

    /**
     * Returns null when the handle prefix is unknown or the handle is a linked-template one,
     * because the lookup's switch has no case for LINKED_SPACE.
     */
    @Override
    public com.brineren.workflow.model.Workflow getWorkflow(String spaceKey, String workflowHandle) throws WorkflowException {
        return getWorkflowTemplate(spaceKey, workflowHandle);
    }

    /**
     * Retrieve markup of the given global workflow.
     *
     * @param workflowId the global workflow id
     * @return the global workflow markup
     */
    @Override
    public String getGlobalWorkflowMarkup(String workflowId) {
        // A null space key is passed. Only a "globaltemplate-" handle is resolved without reading
        // the space key, since that branch scans the global templates.
        return workflowContainerManager.getWorkflowMarkup(getNameFromHandle(null, workflowId));
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getAvailableWorkflowsTemplates(String spaceKey) {
        // Offers global templates a space could still link: those active globally and not already
        // linked by name.
        List<com.brineren.workflow.model.Workflow> workflows = new ArrayList<>();
        List<Workflow> globalTemplates = workflowContainerManager.getWorkflowTemplates(null);
        List<String> linkedWorkflowNames = linkedTemplateManager.getLinkedTemplateNames(spaceKey);

        for (Workflow workflow : globalTemplates) {
            // isActive is read here while it still holds the template's global flag. The line
            // below then replaces it with the per-space visibility.
            if (!linkedWorkflowNames.contains(workflow.getName()) && workflow.isActive()) {
                workflow.setHandle(createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, workflow));
                workflow.setType(Workflow.WorkflowType.GLOBALE_TEMPLATE);
                workflow.setActive(workflowContainerManager.isGlobalWorkflowTemplateActive(spaceKey, workflow.getName()));

                workflows.add(workflow);
            }
        }

        return workflows;
    }

    @Override
    public List<com.brineren.workflow.model.Workflow> getPageWorkflowTemplates(String spaceKey) {
        // Space templates are all included whatever their active flag. Global templates are
        // included only when globally active, and their active flag is then replaced by this
        // space's visibility setting.
        List<com.brineren.workflow.model.Workflow> templates = new ArrayList<>();

        // get the space templates
        for (com.brineren.workflow.model.Workflow template : workflowTemplateManager.getWorkflowTemplates(spaceManager.getSpace(spaceKey))) {
            Workflow spaceTemplate = (Workflow) template;
            spaceTemplate.setHandle(createHandle(Workflow.WorkflowType.SPACE_TEMPLATE, spaceTemplate));
            spaceTemplate.setType(Workflow.WorkflowType.SPACE_TEMPLATE);

            templates.add(spaceTemplate);
        }

        // get the active global templates
        for (com.brineren.workflow.model.Workflow template : workflowTemplateManager.getWorkflowTemplates()) {
            if(template.isActive()) {
                Workflow globalTemplate = (Workflow) template;
                // set handle and type of global template
                globalTemplate.setHandle(createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, template));
                globalTemplate.setType(Workflow.WorkflowType.GLOBALE_TEMPLATE);
                globalTemplate.setActive(workflowContainerManager.isGlobalWorkflowTemplateActive(spaceKey, template.getName()));

                templates.add(globalTemplate);
            }
        }

        return templates;
    }

    /**
     * Only global-template and space handles have an effect; linked and space-template handles
     * fall through the switch and do nothing. Both paths refuse a workflow whose parse left an
     * error message, raising it as a user-facing exception before anything is written.
     */
    @Override
    public void activateWorkflow(String spaceKey, String workflowId) throws WorkflowException {
        String workflowName = getNameFromHandle(spaceKey, workflowId);
        Workflow.WorkflowType type = getWorkflowTypeFromHandle(workflowId);

        if (type == null || StringUtils.isBlank(workflowName)) return; // protection against write

        switch (type) {
            case GLOBALE_TEMPLATE:
                // The template body is read and parsed afresh so that markup errors are caught
                // before the space is linked to it.
                Workflow workflow = workflowParser.parseWorkflow(adhocWorkflowManager.getWorkflowTemplateBody(null, workflowName));
                if (workflow != null && StringUtils.isNotBlank(workflow.getErrorMessage())) {
                    throw new WorkflowUserException(workflow.getErrorMessage());
                }
                linkedTemplateManager.addTemplateLink(spaceKey, workflowName);
                break;
            case SPACE:
                workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
                if (workflow != null && StringUtils.isNotBlank(workflow.getErrorMessage())) {
                    throw new WorkflowUserException(workflow.getErrorMessage());
                }
                workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, true);
                break;
        }
    }

    @Override
    public void deactivateWorkflow(String spaceKey, String workflowId) {
        String workflowName = getNameFromHandle(spaceKey, workflowId);
        Workflow.WorkflowType type = getWorkflowTypeFromHandle(workflowId);

        if (type == null || StringUtils.isBlank(workflowName)) return; // protection against write

        switch (type) {
            case GLOBALE_TEMPLATE:
            case LINKED_SPACE:
                linkedTemplateManager.removeTemplateLink(spaceKey, workflowName);
                break;
            case SPACE:
                try {
                    Workflow workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
                    workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, false);
                } catch (WorkflowException e) {
                    log.error("Error trying to load space workflow  {} : {}", spaceKey, workflowName, e);
                    // This method declares no checked exception, so a failure loading the space
                    // workflow is logged and rethrown unchecked with the resolved name.
                    throw new IllegalStateException("Could not deactivate space workflow: " + workflowName, e);
                }
                break;
        }
    }

    @Override
    public void hideWorkflowTemplate(String spaceKey, String workflowId) {
        toggleWorkflow(spaceKey, workflowId, false);
    }

    @Override
    public void showWorkflowTemplate(String spaceKey, String workflowId) {
        toggleWorkflow(spaceKey, workflowId, true);
    }

    /**
     * Sets whether a workflow is shown. For a global template this is a per-space flag, written
     * only when a space key is given. For a space template the template's own active flag is set
     * and it is re-saved. The null old name passed to the save means it is not a rename. A load or
     * save failure is logged and swallowed, and other handle types are ignored.
     */
    private void toggleWorkflow(String spaceKey, String workflowId, boolean show) {
        String workflowName = getNameFromHandle(spaceKey, workflowId);
        Workflow.WorkflowType type = getWorkflowTypeFromHandle(workflowId);

        // protection against write on non existing space
        if (type != null && StringUtils.isNotBlank(workflowName)) {
            if (type.equals(Workflow.WorkflowType.GLOBALE_TEMPLATE)) {
                if (StringUtils.isNotBlank(spaceKey)) {
                    workflowContainerManager.setGlobalWorkflowActive(spaceKey, workflowName, show);
                }
            } else if (type.equals(Workflow.WorkflowType.SPACE_TEMPLATE)) {
                try {
                    Workflow workflow = workflowContainerManager.getWorkflowTemplate(spaceKey, workflowName);
                    workflow.setActive(show);
                    workflowContainerManager.saveWorkflowTemplate(spaceKey, workflow, false, null);
                } catch (WorkflowException e) {
                    log.error("Error trying to change status of space template: {}", workflowName, e);
                }
            }
        }
    }

    @Override
    public com.brineren.workflow.model.Workflow addSpaceWorkflow(String spaceKey, String workflowMarkup) throws WorkflowException {
        Workflow workflow;

        if (StringUtils.isNotBlank(workflowMarkup)) {
            workflow = workflowParser.parseWorkflow(workflowMarkup);
            workflow.validateWorkflow();

            if (StringUtils.isNotBlank(workflow.getErrorMessage())) {
                throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
            }
            if (!StringUtils.isNotBlank(workflow.getName())) {
                throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
            }

            com.brineren.workflow.model.Workflow existingWorkflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflow.getName());
            if (existingWorkflow != null) {
                throw new WorkflowException(comalaI18nBean.getText("cw.spaceadmin.addWorkflowAlreadyExist"));
            }

            // The handle is built from the parsed name before saving. It becomes the returned
            // workflow's key, so callers can address the new workflow straight away.
            String workflowId = createHandle(Workflow.WorkflowType.SPACE, workflow);

            // no workflow of the same name exists, so it is safe to save
            workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, null);
            workflow.setType(Workflow.WorkflowType.SPACE);
            workflow.setKey(workflowId);

        } else {
            workflow = null;
        }

        return workflow;
    }

    @Override
    public com.brineren.workflow.model.Workflow addGlobalWorkflow(String workflowMarkup) throws WorkflowException {
        if (!StringUtils.isNotBlank(workflowMarkup)) {
            return null;
        }
        Workflow workflow = workflowParser.parseWorkflow(workflowMarkup);
        workflow.validateWorkflow();
        if (StringUtils.isNotBlank(workflow.getErrorMessage())) {
            throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
        }

        if (!StringUtils.isNotBlank(workflow.getName())) {
            throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
        }

        String workflowId = createHandle(Workflow.WorkflowType.GLOBALE_TEMPLATE, workflow);
        com.brineren.workflow.model.Workflow existingWorkflow = workflowContainerManager.getWorkflowTemplate(null, workflow.getName());
        if (existingWorkflow != null) {
            throw new WorkflowException(comalaI18nBean.getText("cw.spaceadmin.addWorkflowAlreadyExist"));
        }

        // Old and new names are the same here, so the private save skips its rename conflict
        // check; the duplicate check above covers that case.
        saveWorkflow(null, workflow.getName(), Workflow.WorkflowType.GLOBALE_TEMPLATE, workflow, false);
        workflow.setType(Workflow.WorkflowType.GLOBALE_TEMPLATE);
        workflow.setKey(workflowId);

        return workflow;
    }

    @Override
    public com.brineren.workflow.model.Workflow updateWorkflow(String spaceKey, String workflowHandle, String name, String description, String label, String markup, boolean performWorkflowBackup, boolean addhandle, boolean canEditGlobalTemplate) throws com.brineren.workflow.WorkflowException {
        Workflow workflow = getWorkflowTemplate(spaceKey, workflowHandle);
        if (workflow == null) {
            throw new WorkflowException("Could not find workflow, spacekey: " + spaceKey + " with handle: " + workflowHandle);
        }

        String workflowName = workflow.getName();
        Workflow.WorkflowType type = (workflow).getType();

        // The type comes from the loaded workflow, so it stays the same type even if the save
        // replaces the object.
        if (type != null && workflowName != null) {
            if (type.equals(Workflow.WorkflowType.GLOBALE_TEMPLATE)) {
                if(!canEditGlobalTemplate) {
                    throw new WorkflowException("Global template can not be edited for the space: " + spaceKey + " with the handle: " + workflowHandle);
                }
                workflow = saveWorkflow(spaceKey, name, description, label, markup, performWorkflowBackup, workflow, workflowName, type);

                // if the global workflow was renamed, then all space have to update his template ref
                // remove and add to the new name
                if (!workflow.getName().equals(workflowName)) {
                    // Links are stored by template name. After a rename, each space linked under
                    // the old name is re-linked under the new one: the old link is removed, then
                    // the new one added. The lookup must use the old name, which workflowName
                    // still holds.
                    List<String> linkedSpaceKeys = linkedTemplateManager.getLinkedSpaces(workflowName);
                    for (String linkedSpaceKey : linkedSpaceKeys) {
                        linkedTemplateManager.removeTemplateLink(linkedSpaceKey, workflowName);
                        linkedTemplateManager.addTemplateLink(linkedSpaceKey, workflow.getName());
                    }
                }
            } else {
                workflow = saveWorkflow(spaceKey, name, description, label, markup, performWorkflowBackup, workflow, workflowName, type);
            }

            // The type is set again because the markup path returns a freshly parsed Workflow that
            // has no type.
            workflow.setType(type);
            if (addhandle) {
                workflow.setKey(createHandle(type, workflow));
            }
        }

        return workflow;
    }

    /**
     * There are two paths. If the markup is non-blank and differs from the stored markup, the
     * workflow is re-parsed from it, and the name, description and label arguments are ignored.
     * Otherwise the stored workflow is changed field by field, where null means leave that field
     * as it is. Both paths save under the original name, so storage can find the entry being
     * replaced.
     */
    private Workflow saveWorkflow(final String spaceKey, final String name,
                                              final  String description, final String label,
                                              final String markup, final boolean performWorkflowBackup,
                                              Workflow workflow,
                                              final String workflowName,
                                              final Workflow.WorkflowType type) throws WorkflowException {
        if (StringUtils.isNotBlank(markup) && !workflow.getWorkflowMarkup().equals(markup)) {
            workflow = workflowParser.parseWorkflow(markup);
            (workflow).validateWorkflow();
            // Markup without a name keeps the workflow's existing name.
            if (!StringUtils.isNotBlank(workflow.getName())) {
                workflow.setName(workflowName);
            }
            saveWorkflow(spaceKey, workflowName, type, workflow, performWorkflowBackup);
        } else {
            if (null != name) {
                // A name given but blank is rejected rather than stored.
                if (!StringUtils.isNotBlank(name)) {
                    throw new WorkflowUserException("brineren.awp.designer.error.workflow.name.empty");
                }
                workflow.setName(name);
            }
            if(description != null) {
                (workflow).setDescription(description);
            }
            // Example: label "approved" becomes a one-element list holding the parsed label. An
            // empty or blank label clears the labels to an empty list, and null leaves them
            // unchanged.
            if(label != null) {
                (workflow).setLabels(StringUtils.isNotBlank(label)
                        ? Collections.singletonList(LabelParser.parse(label).toLabel()) : Collections.emptyList());
            }

            saveWorkflow(spaceKey, workflowName, type, workflow, performWorkflowBackup);
        }
        return workflow;
    }

    @Override
    public com.brineren.workflow.model.Workflow updateWorkflow(String spaceKey, String workflowHandle, String name, String description, String label, String markup, boolean canEditGlobalTemplate) throws com.brineren.workflow.WorkflowException {
        // Convenience form: no backup is made, and the returned workflow's key is not set.
        return updateWorkflow(spaceKey, workflowHandle, name, description, label, markup, false, false, canEditGlobalTemplate);
    }

    @Override
    public com.brineren.workflow.model.Workflow restoreWorkflowBackup(@Nullable final String spaceKey, final String workflowHandle) throws WorkflowException {
        // The handle is reduced to a name first. A handle with an unknown prefix passes null as
        // the name.
        return workflowContainerManager.restoreWorkflowBackup(spaceKey, getNameFromHandle(spaceKey, workflowHandle));
    }

    /**
     * Loads the stored workflow named by a handle and tags it with its type. LINKED_SPACE handles
     * and unresolvable names return null.
     */
    private Workflow getWorkflowTemplate(String spaceKey, String workflowHandle) throws WorkflowException {
        Workflow.WorkflowType type = getWorkflowTypeFromHandle(workflowHandle);
        String workflowName = getNameFromHandle(spaceKey, workflowHandle);
        Workflow workflow = null;

        if (workflowName != null && type != null) {
            switch (type) {
                case GLOBALE_TEMPLATE:
                    workflow = workflowContainerManager.getWorkflowTemplate(null, workflowName);
                    workflow.setType(Workflow.WorkflowType.GLOBALE_TEMPLATE);
                    break;
                case SPACE:
                    workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
                    workflow.setType(Workflow.WorkflowType.SPACE);
                    break;
                case SPACE_TEMPLATE:
                    workflow = workflowContainerManager.getWorkflowTemplate(spaceKey, workflowName);
                    workflow.setType(Workflow.WorkflowType.SPACE_TEMPLATE);
                    break;
            }
        }

        return workflow;
    }

    /**
     * workflowName is the name currently stored and workflow carries the name to save under. When
     * they differ, the handle for the new name is looked up, and an existing workflow of that type
     * is a name conflict. A workflow with a parse error is never saved.
     */
    private void saveWorkflow(String spaceKey, String workflowName, Workflow.WorkflowType type, Workflow workflow, boolean performWorkflowBackup) throws WorkflowException {
        if (!workflow.getName().equals(workflowName)) {
            // check if there is workflow with the same name
            if (getWorkflow(spaceKey, createHandle(type, workflow)) != null) {

                throw new WorkflowException(comalaI18nBean.getText("cw.spaceadmin.saveNameConflict"));
            }
        }

        if (StringUtils.isNotBlank(workflow.getErrorMessage())) {
            throw new WorkflowUserException("brineren.awp.designer.error.markup", workflow.getErrorMessage());
        }

        switch (type) {
            case GLOBALE_TEMPLATE:
                if (performWorkflowBackup) {
                    // The backup is taken before the save and receives both the old and the new
                    // name.
                    workflowContainerManager.createWorkflowTemplateBackup(spaceKey, workflowName, workflow.getName());
                }
                // Global templates are saved with a null space key; the old name lets the store
                // replace the entry being renamed.
                workflowContainerManager.saveWorkflowTemplate(null, workflow, false, workflowName);
                break;
            case SPACE:
                if (performWorkflowBackup) workflowContainerManager.createProductionWorkflowBackup(spaceKey, workflowName, workflow.getName());
                workflowContainerManager.saveProductionWorkflow(spaceKey, workflow, workflowName);
                break;
            case SPACE_TEMPLATE:
                if (performWorkflowBackup) {
                    workflowContainerManager.createWorkflowTemplateBackup(spaceKey, workflowName, workflow.getName());
                }
                workflowContainerManager.saveWorkflowTemplate(spaceKey, workflow, false, workflowName);
                break;
        }
    }

    @Override
    public void copyWorkflowToSpace(String spaceKey, String workflowId, boolean active) throws WorkflowException {
        String workflowName = getNameFromHandle(spaceKey, workflowId);
        Workflow.WorkflowType type = getWorkflowTypeFromHandle(workflowId);

        if (type == null || StringUtils.isBlank(workflowName)) {
            return;
        }

        switch (type) {
            case GLOBALE_TEMPLATE:
            case LINKED_SPACE:
                // Global and linked handles both read the global template by name, since a linked
                // workflow is a global template referenced from the space.
                Workflow template = workflowContainerManager.getWorkflowTemplate(null, workflowName);
                if (workflowsFeatureManager.isWorkflowsLiteApp()) {
                    template = getRecreatedWorkflowTemplateWithNonEditableParameters(template);
                }
                workflowContainerManager.promoteProductionWorkflow(spaceKey, template);
                if (!active) {
                    // The promoted copy is reloaded from the space by name so that the flag is set
                    // on the stored space workflow, not on the template.
                    Workflow workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
                    workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, active);
                }
                break;
            case SPACE:
                Workflow workflow = workflowContainerManager.getProductionWorkflow(spaceKey, workflowName);
                workflowContainerManager.copyProductionWorkflow(spaceKey, workflow);
                if (!active) {
                    workflowContainerManager.setActiveProductionWorkflow(spaceKey, workflow, active);
                }
                break;
        }
    }

    /**
     * Builds a new Workflow with the same parameters and properties. Each WorkflowParameter
     * element is replaced by a copy with the same name, description, type, value and options, and
     * false as its last argument. All other elements are passed through unchanged and keep their
     * order.
     */
    private Workflow getRecreatedWorkflowTemplateWithNonEditableParameters(final Workflow template) throws WorkflowException {
        return new Workflow(template.getParameters(),
                template.getOrderedElementList().stream()
                        .map(workflowElement -> {
                            if (workflowElement instanceof WorkflowParameter) {
                                WorkflowParameter workflowParameter = (WorkflowParameter) workflowElement;
                                return new WorkflowParameter(workflowParameter.getName(), workflowParameter.getDescription(), workflowParameter.getType(), workflowParameter.getValue(), workflowParameter.getOptionsList(), false);
                            }
                            return workflowElement;
                        })
                        .collect(Collectors.toList()),
                template.getProperties()); // recreate with all parameters marked as non-editable
    }

    @Override
    public com.brineren.workflow.model.Workflow deleteWorkflow(String spaceKey, String workflowId) {
        String workflowName = getNameFromHandle(spaceKey, workflowId);
        Workflow.WorkflowType type = getWorkflowTypeFromHandle(workflowId);
        Workflow workflow = null;

        if (type != null && workflowName != null) {
            try {
                workflow = getWorkflowTemplate(spaceKey, workflowId);
                switch (type) {
                    case SPACE:
                        workflowContainerManager.removeProductionWorkflow(spaceKey, workflowName);
                        break;
                    case SPACE_TEMPLATE:
                        workflowTemplateManager.removeWorkflowTemplate(spaceManager.getSpace(spaceKey), workflowName);
                        break;
                }
                if (workflow != null) {
                    workflow.setType(type);
                }
            } catch (WorkflowException e) {
                log.error("Error trying to delete workflow, spaceKey: {} handle: {}  name: {}", spaceKey, workflowId, workflowName, e);
            }
        }

        return workflow;
    }


    @Override
    public String getNameFromHandle(String spaceKey, String workflowId) {

        if (workflowId.startsWith(SPACE_WORKFLOW_ID)) {
            return getNameFromHandle(spaceKey, SPACE_WORKFLOW_ID, workflowId);
        }
        if (workflowId.startsWith(GLOBAL_TEMPLATE_ID)) {
            return getNameFromHandle(spaceKey, GLOBAL_TEMPLATE_ID, workflowId);
        }
        if (workflowId.startsWith(LINKED_GLOBAL_TEMPLATE_ID)) {
            return getNameFromHandle(spaceKey, LINKED_GLOBAL_TEMPLATE_ID, workflowId);
        }
        if (workflowId.startsWith(SPACE_WORKFLOW_TEMPLATE_ID)) {
            return getNameFromHandle(spaceKey, SPACE_WORKFLOW_TEMPLATE_ID, workflowId);
        }

        return null;
    }


    @Override
    public List<com.brineren.workflow.model.Workflow> filterOnlyValidWorkflows(List<com.brineren.workflow.model.Workflow> workflows) {
        return workflows.stream()
                .filter(workflow -> {
                    if (StringUtils.isNotBlank(workflow.getErrorMessage())) {
                        // filter out invalid workflows
                        log.warn("Workflow '{}' is not valid and has been filtered out from result list", workflow.getName());
                        return false;
                    }
                    // include valid workflows
                    return true;
                })
                .collect(Collectors.toList());
    }

    /**
     * The remainder after the prefix is compared as a string with each candidate name's hash code.
     * Because a hash code can be negative, a handle such as "spaceworkflow--42" leaves "-42",
     * which matches a name whose hashCode() is -42. If two names share a hash code, the first in
     * the store's list order is returned. A handle that is only the prefix, or a name that is not
     * found, gives null.
     */
    protected String getNameFromHandle(String spaceKey, String prefix, String workflowId) {
        if (workflowId.length() > prefix.length()) {
            String workflowNameHashCode = workflowId.substring(prefix.length());
            switch (prefix) {
                case SPACE_WORKFLOW_ID: {
                    List<Workflow> spaceWorkflows = workflowContainerManager.getAllProductionWorkflows(spaceKey);

                    for (com.brineren.workflow.model.Workflow workflow : spaceWorkflows) {
                        if (workflowNameHashCode.equals("" + workflow.getName().hashCode())) {
                            return workflow.getName();
                        }
                    }
                    break;
                }
                case GLOBAL_TEMPLATE_ID: {
                    List<Workflow> globalTemplates = workflowContainerManager.getWorkflowTemplates(null);

                    for (com.brineren.workflow.model.Workflow workflow : globalTemplates) {
                        if (workflowNameHashCode.equals("" + workflow.getName().hashCode())) {
                            return workflow.getName();
                        }
                    }
                    break;
                }
                case LINKED_GLOBAL_TEMPLATE_ID: {
                    List<com.brineren.workflow.model.Workflow> linkedTemplates = linkedTemplateManager.getLinkedTemplates(spaceKey);

                    for (com.brineren.workflow.model.Workflow linkedTemplate : linkedTemplates) {
                        if (workflowNameHashCode.equals("" + linkedTemplate.getName().hashCode())) {
                            return linkedTemplate.getName();
                        }
                    }
                    break;
                }
                case SPACE_WORKFLOW_TEMPLATE_ID: {
                    List<com.brineren.workflow.model.Workflow> globalTemplates = workflowTemplateManager.getWorkflowTemplates(spaceManager.getSpace(spaceKey));

                    for (com.brineren.workflow.model.Workflow workflow : globalTemplates) {
                        if (workflowNameHashCode.equals("" + workflow.getName().hashCode())) {
                            return workflow.getName();
                        }
                    }
                    break;
                }
            }


        }

        return null;
    }

    /**
     * Example: a space workflow named "Review" gets "spaceworkflow-" followed by
     * "Review".hashCode() in decimal. A null or unknown type gives an empty prefix and a bare
     * number, which none of the decoders accept.
     */
    public static String createHandle(Workflow.WorkflowType type, com.brineren.workflow.model.Workflow workflow) {
        return getHandlePrefixFromType(type) + workflow.getName().hashCode();
    }

    /**
     * Inverse of getHandlePrefixFromType; returns null for a handle with no known prefix.
     */
    protected static Workflow.WorkflowType getWorkflowTypeFromHandle(String workflowId) {
        if (workflowId.startsWith(SPACE_WORKFLOW_ID)) {
            return Workflow.WorkflowType.SPACE;
        } else if (workflowId.startsWith(GLOBAL_TEMPLATE_ID)) {
            return Workflow.WorkflowType.GLOBALE_TEMPLATE;
        } else if (workflowId.startsWith(LINKED_GLOBAL_TEMPLATE_ID)) {
            return Workflow.WorkflowType.LINKED_SPACE;
        } else if (workflowId.startsWith(SPACE_WORKFLOW_TEMPLATE_ID)) {
            return Workflow.WorkflowType.SPACE_TEMPLATE;
        }

        return null;
    }

    protected static String getHandlePrefixFromType(Workflow.WorkflowType type) {
        if (Workflow.WorkflowType.SPACE.equals(type)) {
            return SPACE_WORKFLOW_ID;
        } else if (Workflow.WorkflowType.GLOBALE_TEMPLATE.equals(type)) {
            return GLOBAL_TEMPLATE_ID;
        } else if (Workflow.WorkflowType.LINKED_SPACE.equals(type)) {
            return LINKED_GLOBAL_TEMPLATE_ID;
        } else if (Workflow.WorkflowType.SPACE_TEMPLATE.equals(type)) {
            return SPACE_WORKFLOW_TEMPLATE_ID;
        }

        return "";
    }

    @Override
    public boolean hasPageWorkflows(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) return false;
        List<String> keys = workflowsFeatureManager.getPageWorkflowPropertyKeys();

        return pageWorkflowsAccessor.hasPageWorkflows(space.getId(), keys);
    }

    @Override
    public List<String> getSpacesWithWorkflows(Set<String>  spaceKeys) {
        return spaceKeys.stream().filter(s -> {
            List<com.brineren.workflow.model.Workflow> workflows = getWorkflows(s);
            if (workflows != null && !workflows.isEmpty()) {
                return true;
            } else if (hasPageWorkflows(s)) {
                return true;
            }
            log.warn("Space {} does not use Comala Document Management", s);
            return false;
        }).collect(Collectors.toList());
    }
}
