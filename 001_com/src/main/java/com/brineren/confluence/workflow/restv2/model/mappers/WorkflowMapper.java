/*
 * Converts between the internal Workflow model and its REST form RestWorkflow in both directions,
 * handing nested parts (header and footer sections, instructions, parameters, states, read
 * acknowledgement, triggers) to the shared mappers held by Mappers. toRest copies fields onto a
 * new RestWorkflow and leaves false flags and empty collections null. fromRest sets the simple
 * fields, collects the nested parts into one ordered element list, and may merge in triggers
 * parsed from a macro string. It then registers that list into a new Workflow and runs the
 * WorkflowPreProcessor on it. Parsing, registering and preprocessing failures are rethrown as
 * MapperException with the WorkflowException as cause.
 */
package com.brineren.confluence.workflow.restv2.model.mappers;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.WorkflowPageFooter;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.parser.WorkflowPreProcessor;
import com.brineren.confluence.workflow.restv2.model.RestWorkflow;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.workflow.model.TasksMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class WorkflowMapper implements Mapper<Workflow, RestWorkflow> {

    @Override
    public RestWorkflow toRest(Workflow o) {
        // A null workflow maps to null rather than to an empty RestWorkflow.
        if (o == null) return null;

        final RestWorkflow restWorkflow = new RestWorkflow();
        restWorkflow.key = o.getKey();
        restWorkflow.name = o.getName();
        restWorkflow.description = o.getDescription();
        restWorkflow.blueprintKey = o.getBlueprintKey();
        restWorkflow.css = o.getCssUrl();
        // False flags become null instead of false, so only true values are set; fromRest reads
        // null back as false through BooleanUtils.isTrue.
        restWorkflow.active = o.isActive() ? true : null;
        restWorkflow.adhoc = o.isAdhoc() ? true : null;
        restWorkflow.adminUsers = o.getAdminUserNames();
        restWorkflow.displayProgressTracker = o.isDisplayProgressTracker() ? true : null;
        restWorkflow.updateStatus = o.isUpdateStatus() ? true : null;
        // Like the other flags, pageReadConfirmation stays unset when false.
        if (o.isPageReadConfirmation()) {
            restWorkflow.pageReadConfirmation = o.isPageReadConfirmation();
        }
        // Only the hide and read-only values are mapped; any other value, including the show
        // status, leaves hideStatus null.
        switch (o.getHideStatus()) {
            case Workflow.HIDE_STATUS:
                restWorkflow.hideStatus = RestWorkflow.HideStatus.HIDE;
                break;
            case Workflow.READ_ONLY:
                restWorkflow.hideStatus = RestWorkflow.HideStatus.READ_ONLY;
                break;
        }
        restWorkflow.hideStates = o.isHideStates() ? true : null;
        restWorkflow.tip = o.getTip();

        // Only STRICT and LENIENT are mapped; any other mode, such as DEFAULT, leaves taskMode
        // null even though fromRest accepts DEFAULT.
        if (o.getTasksMode() != null) {
            switch (o.getTasksMode()) {
                case STRICT:
                    restWorkflow.taskMode = RestWorkflow.TaskMode.STRICT;
                    break;
                case LENIENT:
                    restWorkflow.taskMode = RestWorkflow.TaskMode.LENIENT;
                    break;
            }
        }

        // contentTypes is never null here, though it may be empty. Read confirmation also counts
        // as a page type, which matches fromRest clearing both page flags when PAGE is absent.
        restWorkflow.contentTypes = new ArrayList<>();
        if (o.isPageWorkflow() || o.isPageReadConfirmation()) {
            restWorkflow.contentTypes.add(RestWorkflow.ContentType.PAGE);
        }

        if (o.isBlogPostWorkflow()) {
            restWorkflow.contentTypes.add(RestWorkflow.ContentType.BLOGPOST);
        }

        // Labels go out as plain names and stay null when the workflow has none.
        if (o.getLabels() != null && o.getLabels().size() > 0) {
            restWorkflow.labels = o.getLabels().stream().map(Label::getName).collect(Collectors.toList());
        }
        if (o.getStickyLabels() != null && o.getStickyLabels().size() > 0) {
            restWorkflow.stickyLabels = o.getStickyLabels().stream().map(Label::getName).collect(Collectors.toList());
        }
        restWorkflow.invertLabels = o.isInvertLabels() ? true : null;

        if (o.getWorkflowPagePageHeader() != null) {
            restWorkflow.pageHeader = Mappers.workflowSectionMapper.toRest(o.getWorkflowPagePageHeader());
        }

        if (o.getWorkflowPagePageFooter() != null) {
            restWorkflow.pageFooter = Mappers.workflowSectionMapper.toRest(o.getWorkflowPagePageFooter());
        }

        if (o.getCreateInstructions() != null) {
            restWorkflow.instructions = Mappers.instructionMapper.toRest(o.getCreateInstructions());
        }

        if (o.getWorkflowParameters() != null && o.getWorkflowParameters().size() > 0) {
            restWorkflow.parameters = o.getWorkflowParameters().stream().map(Mappers.parameterMapper::toRest).collect(Collectors.toList());
        }

        // The states container may be absent, in which case states stays null; an empty container
        // yields an empty list.
        if (o.getStatesContainer() != null) {
            restWorkflow.states = o.getStatesContainer().getStates().stream().map(Mappers.stateMapper::toRest).collect(Collectors.toList());
        }
        
        if (o.getReadAck() != null) {
            restWorkflow.readAck = Mappers.readAckMapper.toRest(o.getReadAck());
        }
        
        // Triggers are sent in two forms. The first is the structured list. The second is
        // blobTriggers: the macro text of every Trigger in the ordered element list, concatenated
        // in element order, which fromRest prefers when it can reparse it. Both stay null when
        // there are no explicit triggers.
        if (o.getExplicitTriggers() != null && o.getExplicitTriggers().size() > 0) {
            restWorkflow.triggers = o.getExplicitTriggers().stream().map(Mappers.triggerMapper::toRest).collect(Collectors.toList());
            restWorkflow.blobTriggers = o.getOrderedElementList().stream()
                    .filter(e -> e instanceof Trigger)
                    .map(t -> ((Macroable)t).toMacro().toString())
                    .collect(Collectors.joining());
        }

        return restWorkflow;
    }

    @Override
    public Workflow fromRest(RestWorkflow o) {
        Workflow workflow = new Workflow();
        workflow.setKey(o.key);
        workflow.setName(o.name);
        workflow.setDescription(o.description);
        workflow.setBlueprintKey(o.blueprintKey);
        workflow.setCssUrl(o.css);
        // Missing (null) REST flags turn into false on the model.
        workflow.setActive(BooleanUtils.isTrue(o.active));
        workflow.setAdhoc(BooleanUtils.isTrue(o.adhoc));
        workflow.setAdminUserNames(o.adminUsers);
        workflow.setDisplayProgressTracker(BooleanUtils.isTrue(o.displayProgressTracker));
        workflow.setUpdateStatus(BooleanUtils.isTrue(o.updateStatus));
        workflow.setPageReadConfirmation(BooleanUtils.isTrue(o.pageReadConfirmation));
        // A null hideStatus skips the setter, so the Workflow keeps its own default.
        if (o.hideStatus != null) {
            switch (o.hideStatus) {
                case SHOW:
                    workflow.setHideStatus(Workflow.SHOW_STATUS);
                    break;
                case HIDE:
                    workflow.setHideStatus(Workflow.HIDE_STATUS);
                    break;
                case READ_ONLY:
                    workflow.setHideStatus(Workflow.READ_ONLY);
                    break;
            }
        }
        workflow.setHideStates(BooleanUtils.isTrue(o.hideStates));
        workflow.setTip(o.tip);
        // A null taskMode likewise leaves the Workflow's default tasks mode.
        if (o.taskMode != null) {
            switch (o.taskMode) {
                case DEFAULT:
                    workflow.setTasksMode(TasksMode.DEFAULT);
                    break;
                case STRICT:
                    workflow.setTasksMode(TasksMode.STRICT);
                    break;
                case LENIENT:
                    workflow.setTasksMode(TasksMode.LENIENT);
                    break;
            }
        }

        // Content types can only clear flags, never set them. A list without PAGE turns off the
        // page workflow and page read confirmation, overriding the value just set from
        // pageReadConfirmation. A list without BLOGPOST turns off the blog post workflow. Listed
        // types keep the Workflow's defaults. A null list changes nothing.
        if (o.contentTypes != null) {
            if (!o.contentTypes.contains(RestWorkflow.ContentType.PAGE)) {
                workflow.setPageWorkflow(false);
                workflow.setPageReadConfirmation(false);
            }

            if (!o.contentTypes.contains(RestWorkflow.ContentType.BLOGPOST)) {
                workflow.setBlogPostWorkflow(false);
            }
        }

        // Labels are rebuilt from their names alone.
        if (o.labels != null) {
            workflow.setLabels(o.labels.stream().map(Label::new).collect(Collectors.toList()));
        }
        if (o.stickyLabels != null) {
            workflow.setStickyLabels(o.stickyLabels.stream().map(Label::new).collect(Collectors.toList()));
        }
        workflow.setInvertLabels(BooleanUtils.isTrue(o.invertLabels));

        if (o.instructions != null) {
            workflow.setCreateInstructions(Mappers.instructionMapper.fromRest(o.instructions));
        }

        // A raw list, because headers, footers, parameters, states, the read acknowledgement and
        // triggers are different types. They are added in that order, which is the order passed to
        // registerElements.
        List elements = new ArrayList<>();

        if (o.pageHeader != null) {
            elements.add(Mappers.workflowSectionMapper.fromRest(o.pageHeader));
        }

        if (o.pageFooter != null) {
            // The footer goes through the overload taking WorkflowPageFooter.class, so it is built
            // as a footer instead of a plain header.
            elements.add(Mappers.workflowSectionMapper.fromRest(o.pageFooter, WorkflowPageFooter.class));
        }

        if (o.parameters != null) {
            elements.addAll(o.parameters.stream().map(Mappers.parameterMapper::fromRest).collect(Collectors.toList()));
        }

        if (o.states != null) {
            // States the state mapper returns as null are dropped.
            elements.addAll(o.states.stream().map(Mappers.stateMapper::fromRest).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        
        if (o.readAck != null) {
            elements.add(Mappers.readAckMapper.fromRest(o.readAck));
        }

        // blobTriggers takes precedence over the structured triggers, but only when it is
        // non-blank and a WorkflowParser component can be obtained. Otherwise the triggers list is
        // used.
        WorkflowParser workflowParser = PluginContainerManager.getComponent(WorkflowParser.class);
        if (StringUtils.isNotBlank(o.blobTriggers) && workflowParser != null) {
            try {
                // The blob is parsed inside a fresh page render context. That context carries the
                // elements built so far under "workflow" and the "loadContextElements" flag, with
                // the blob wrapped in {workflow} macro tags.
                RenderContext currentContext = new Page().toPageContext();
                currentContext.addParam("workflow", elements);
                currentContext.addParam("loadContextElements", true);
                Workflow parsedWorkflow = workflowParser.parseWorkflow("{workflow}" + o.blobTriggers + "{workflow}", currentContext);
                // The parsed elements are appended after the existing ones. distinct() then
                // removes any element equal to an earlier one, keeping the first occurrence and
                // its position.
                elements = (List) Stream.of(elements, parsedWorkflow.getOrderedElementList())
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
            } catch (WorkflowException ex) {
                throw new MapperException("Error parsing blobTriggers", ex);
            }
        } else if (o.triggers != null) {
            // Fallback path: triggers are mapped one by one and null results are discarded.
            elements.addAll(o.triggers.stream().map(Mappers.triggerMapper::fromRest).filter(Objects::nonNull).collect(Collectors.toList()));
        }

        try {
            // Registration happens before preprocessing, so the preprocessor runs on a Workflow
            // that already holds all elements.
            workflow.registerElements(elements);
        } catch (WorkflowException ex) {
            throw new MapperException("Error registering elements into workflow instance", ex);
        }

        WorkflowPreProcessor preProcessor = new WorkflowPreProcessor(ComalaI18nBean.getComalaI18nBean());
        try {
            preProcessor.process(workflow);
        } catch (WorkflowException ex) {
            throw new MapperException("Error preprocessing the workflow instance", ex);
        }

        return workflow;
    }
}
