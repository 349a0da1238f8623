/*
 * Converts one trigger macro, found while a workflow body is rendered, into a Trigger element and
 * appends it to the workflow's element list held in the render context. execute trims the event
 * name and gathers conditions and named values into a map whose keys are seeded beforehand. It
 * then maps the name to a sample ConfluenceEvent built from dummy or null content, since no real
 * page, comment or task exists at this point. Next it renders the trigger body and, unless a
 * nested macro reported an error, validates the trigger. Custom event names only match when a
 * trigger that declares them is already in the list.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent;
import com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.readack.events.ReadAckCompletedEventImpl;
import com.brineren.confluence.readack.events.ReadAckCreatedEventImpl;
import com.brineren.confluence.readack.events.ReadAckOverdueEventImpl;
import com.brineren.confluence.readack.events.ReadAcknowledgedEventImpl;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.states.event.StateExpiryUpdatedEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateTransitionEvent;
import com.brineren.confluence.states.event.page.PageStateTransitionEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.event.DummyTaskAssignEvent;
import com.brineren.confluence.tasks.event.DummyTaskCompleteEvent;
import com.brineren.confluence.tasks.event.DummyTaskCreateEvent;
import com.brineren.confluence.tasks.event.DummyTaskDueDateExpiredEvent;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalDueDateExpiredEvent;
import com.brineren.confluence.workflow.events.DefaultApprovalUnassignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentChangedEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentCreateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentUpdateEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentVersionRemoveEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.events.WorkflowPageParameterUpdatedEventImpl;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.StateInitializedCondition;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflow.model.WorkflowElement;
import com.brineren.confluence.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Several helpers used below are not declared in this class: getParam, parseParameters,
 * getElementsList, hasError, parseLabelNullAllowed and comalaI18nBean. Since the class nests in
 * nothing, they come from AbstractWorkflowElementMacro.
 */
public class TriggerMacro extends AbstractWorkflowElementMacro {

    /**
     * Parameter keys that makeMacroParams seeds. PARAM_LABEL is the fallback label for both label
     * events when addedlabel or removedlabel is blank.
     */
    public static final String PARAM_LABEL = "label";
    public static final String PARAM_ADDED_LABEL = "addedlabel";
    public static final String PARAM_REMOVED_LABEL = "removedlabel";
    public static final String PARAM_APPROVAL = "approval";
    public static final String PARAM_QUEUE = "queue";
    public static final String PARAM_NEWEVENT = "newevent";
    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_PARTIAL = "partial";
    public static final String PARAM_INITIAL = "initial";
    public static final String PARAM_TASK = "task";
    public static final String PARAM_PARAMETER = "parameter";
    /**
     * Render mode for the trigger body in execute.
     */
    public static final RenderMode RENDER_MODE = RenderMode.allow(17412L);
    public static final String PARAM_DESCRIPTION = "description";
    /**
     * Injected through setSubRenderer. It must be present before execute runs, because execute
     * always renders the body with it.
     */
    @ComponentImport
    private SubRenderer subRenderer;

    /**
     * Every key is seeded with null, so a parameter that was never supplied reads back as null.
     * The "state" key is added only when the name contains "statechanged", which covers
     * statechanged, pagestatechanged and newsstatechanged. The names stateexpired and
     * stateexpiryupdated lack that text, so their branches read the state from the raw parameters
     * instead.
     */
    private Map<String, String> makeMacroParams(String eventName) {
        Map<String, String> macroParams = new HashMap<String, String>();
        macroParams.put(PARAM_LABEL, null);
        macroParams.put(PARAM_REMOVED_LABEL, null);
        macroParams.put(PARAM_ADDED_LABEL, null);
        macroParams.put(PARAM_APPROVAL, null);
        macroParams.put(PARAM_QUEUE, null);
        macroParams.put(PARAM_NEWEVENT, null);
        macroParams.put(PARAM_SUCCESS, null);
        macroParams.put(PARAM_PARTIAL, null);
        macroParams.put(PARAM_INITIAL, null);
        macroParams.put(PARAM_TASK, null);
        macroParams.put(PARAM_PARAMETER, null);
        macroParams.put(PARAM_DESCRIPTION, null);

        if (eventName.contains("statechanged")) {
            macroParams.put("state", null);
        }

        return macroParams;
    }

    @Override
    public RenderMode getBodyRenderMode()
    {
        // The body arrives unrendered. It is stored in the Trigger as written and rendered
        // separately in execute.
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean allowsAnonymousUser()
    {
        return true;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        List<Condition> conditions = new ArrayList<Condition>();
        ConfluenceEvent event;

        // The event name is the positional parameter "0". Trimming turns " pagecreated " into
        // "pagecreated", so it matches the exact equals checks below.
        String eventName = getParam(parameters, "0");
        if (!StringUtils.isNotBlank(eventName)) {
            throw new MacroException("must define an event in the trigger");
        }
        eventName = eventName.trim();

        // The map is filled by parseParameters. Conditions found there come first in the list, and
        // any StateInitializedCondition added by a branch below follows them.
        Map<String, String> macroParams = makeMacroParams(eventName);
        List flags = new ArrayList();
        parseParameters(parameters, conditions, flags, macroParams, null);

        // This list is shared by every element of the workflow being rendered. Both
        // findCustomTrigger and the append after the branches work on it.
        List<WorkflowElement> elements = this.getElementsList(renderContext);

        //dummy objects used for ConfluenceEvent events where real object is not available at validation time
        final Page dummyPage = new Page();
        // Approval, state and page-parameter events get one of these two dummy objects. Pages for
        // moves and comments are created inline instead.
        final BlogPost dummyBlogPost = new BlogPost();

        // Only the exact string "true" sets partial. For example, "TRUE", "false" or a missing
        // value all give false.
        boolean partial = Boolean.TRUE.toString().equals(parameters.get(PARAM_PARTIAL));

        String description = null;
        if (parameters.get(PARAM_DESCRIPTION) != null) {
            description = parameters.get(PARAM_DESCRIPTION).toString();
        }

        if (eventName.equals("labeladded")) {
            // A non-blank addedlabel wins, otherwise label is used. For example, addedlabel
            // "draft" with label "x" gives "draft", and a blank addedlabel with no label passes
            // null to parseLabelNullAllowed.
            String labelName = StringUtils.isNotBlank(macroParams.get(PARAM_ADDED_LABEL)) ? macroParams.get(PARAM_ADDED_LABEL) : macroParams.get(PARAM_LABEL);
            event = new LabelAddEvent(parseLabelNullAllowed(labelName), null);
            // Only labeladded and the page state-change branch turn the initial parameter into a
            // StateInitializedCondition.
            if (macroParams.get(PARAM_INITIAL) != null) {
                conditions.add(new StateInitializedCondition(false, macroParams.get(PARAM_INITIAL)));
            }
        } else if (eventName.equals("labelremoved")) {
            String labelName = StringUtils.isNotBlank(macroParams.get(PARAM_REMOVED_LABEL)) ? macroParams.get(PARAM_REMOVED_LABEL) : macroParams.get(PARAM_LABEL);
            event = new LabelRemoveEvent(parseLabelNullAllowed(labelName), null);
        } else if (eventName.equals("pageapproved")) {
            // Approval branches fail with a localized MacroException when the approval name is
            // null, empty or whitespace.
            String approvalName = getApprovalName(macroParams);
            event = new PageApprovalApproveEvent(this, dummyPage, null, new ApprovalCheck(approvalName), partial);
        } else if (eventName.equals("pagerejected")) {
            String approvalName = getApprovalName(macroParams);
            event = new PageApprovalRejectEvent(this, dummyPage, null, new ApprovalCheck(approvalName), partial);
        } else if (eventName.equals("pagecreated")) {
            event = new PageCreateEvent(this, dummyPage);
        } else if (eventName.equals("pageupdated")) {
            event = new PageUpdateEvent(this, dummyPage, null, false, PageUpdateTrigger.UNKNOWN);
        } else if (eventName.equals("pagemoved")) {
            event = new PageMoveEvent(this, new Page(), new ArrayList<>(), new Space(), null, null, null, false);
        } else if (eventName.equals("newscreated")) {
            event = new BlogPostCreateEvent(this, dummyBlogPost);
        } else if (eventName.equals("newsupdated")) {
            event = new BlogPostUpdateEvent(this, dummyBlogPost, null);
        } else if (eventName.equals("newsapproved")) {
            String approvalName = getApprovalName(macroParams);
            event = new BlogPostApprovalApproveEvent(this, dummyBlogPost, null, new ApprovalCheck(approvalName), partial);
        } else if (eventName.equals("newsrejected")) {
            String approvalName = getApprovalName(macroParams);
            event = new BlogPostApprovalRejectEvent(this, dummyBlogPost, null, new ApprovalCheck(approvalName), partial);
        } else if (eventName.equals("statechanged") || eventName.equals("pagestatechanged")) {
            // getStateName throws when the state is blank, so this event is only built when a
            // state name is present.
            final PageStateTransitionEvent stateEvent = new PageStateTransitionEvent(this, dummyPage, null, new PageState(getStateName(macroParams)));
            stateEvent.setSourceEvent(eventName);
            if (macroParams.get(PARAM_INITIAL) != null) {
                conditions.add(new StateInitializedCondition(false, macroParams.get(PARAM_INITIAL)));
                // The condition is added for any non-null initial value, but the flag is set only
                // for "true" in any case. For example, "TRUE" gives true and "no" gives false,
                // though the condition is still added.
                stateEvent.setInitial("true".equalsIgnoreCase(macroParams.get(PARAM_INITIAL)));
            }
            event = stateEvent;
        } else if (eventName.equals("stateexpired")) {
            // parameters here is the raw macro map, not macroParams, because macroParams has no
            // "state" key for this name.
            event = new StateExpireEvent(this, null, new PageState(getStateName(parameters)), null);
        } else if (eventName.equals("stateexpiryupdated")) {
            event = new StateExpiryUpdatedEvent(this, null, new PageState(getStateName(parameters)));
        } else if (eventName.equals("newsstatechanged")) {
            event = new BlogPostStateTransitionEvent(this, dummyBlogPost, null, new PageState(getStateName(macroParams)));
        } else if (eventName.equals("attachmentadded")) {
            event = new WorkflowAttachmentCreateEvent(this, null, null);
        }  else if (eventName.equals("attachmentremoved")) {
            event = new WorkflowAttachmentRemoveEvent(this, null, null);
        }  else if (eventName.equals("attachmentversionremoved")) {
            event = new WorkflowAttachmentVersionRemoveEvent(this, null, null);
        }  else if (eventName.equals("attachmentupdated")) {
            event = new WorkflowAttachmentUpdateEvent(this, null, null);
        }  else if (eventName.equals("attachmentschanged")) {
            event = new WorkflowAttachmentChangedEvent(this, null, null);
        } else if (eventName.equals("pageapprovalassigned")) {
            String approvalName = getApprovalName(macroParams);
            event = new PageApprovalAssignedEvent(this, dummyPage, null, new ApprovalCheck(approvalName), false, null, null);
        }  else if (eventName.equals("newsapprovalassigned")) {
            String approvalName = getApprovalName(macroParams);
            event = new BlogPostApprovalAssignedEvent(this, dummyBlogPost, null, new ApprovalCheck(approvalName), false, null, null);
        } else if (eventName.equals("approvalunassigned")) {
            String approvalName = getApprovalName(macroParams);
            event = new DefaultApprovalUnassignedEvent(this, new ApprovalCheck(approvalName), null, null, false, null);
        } else if (eventName.equals("approvalexpired")) {
            String approvalName = getApprovalName(macroParams);
            event = new DefaultApprovalDueDateExpiredEvent(this, new ApprovalCheck(approvalName), null, null, false);
        } else if (eventName.equals("taskassigned")) {
            // Task events accept a null task name, since getTaskName performs no blank check.
            event = new DummyTaskAssignEvent(getTaskName(macroParams));
        } else if (eventName.equals("taskcreated")) {
            event = new DummyTaskCreateEvent(getTaskName(macroParams));
        } else if (eventName.equals("taskcompleted")) {
            event = new DummyTaskCompleteEvent(getTaskName(macroParams));
        } else if (eventName.equals("taskexpired")) {
            event = new DummyTaskDueDateExpiredEvent(getTaskName(macroParams));
        } else if (eventName.equals("pageparameterupdate")) {
            // A blank parameter name throws before the event is built.
            event = new WorkflowPageParameterUpdatedEventImpl(this, dummyPage, null, getWorkflowParameter(macroParams));
        } else if (eventName.equals("pagecommentcreated")) {
            event = new CommentCreateEvent(this, new Comment());
        } else if (eventName.equals("pagecommentremoved")) {
            event = new CommentRemoveEvent(this, new Comment(), null);
        } else if (eventName.equals("pagecommentupdated")) {
            event = new CommentUpdateEvent(this, new Comment());
        } else if (eventName.equals("inlinecommentcreated")) {
            event = new InlineCommentCreateEvent(this, new Comment());
        }  else if (eventName.equals("inlinecommentresolved")) {
            event = new InlineCommentResolveEvent(this, new Comment());
        } else if (findCustomTrigger(elements, eventName) != null) {
            String successparam = (String) parameters.get(PARAM_SUCCESS);
            // success defaults to true when the parameter is absent. Otherwise only exactly "true"
            // counts, so "false" or "yes" give false.
            boolean success = successparam == null || successparam.equals(Boolean.TRUE.toString());
            event = new WorkflowCustomEvent(this, null, eventName, success, null);
        } else if (eventName.equals("confirmationcompleted")) {
            event = new ReadAckCompletedEventImpl(this, null, null, null);
        } else if (eventName.equals("confirmationrequested")) {
            event = new ReadAckCreatedEventImpl(this, null, null);
        } else if (eventName.equals("confirmationdue")) {
            event = new ReadAckOverdueEventImpl(this, null);
        } else if (eventName.equals("confirmationacknowledged")) {
            event = new ReadAcknowledgedEventImpl(this, null);
        } else if (eventName.equals("pdf-export-success")) {
            event = new PdfExportSuccessEvent(this, dummyPage, null, null);
        } else if (eventName.equals("pdf-export-error")) {
            event = new PdfExportErrorEvent(this, dummyPage, null, "");
        } else {
            // Any name not matched above, including a custom name that no earlier trigger
            // declares, rejects the macro.
            throw new MacroException("Invalid event name "+eventName);
        }

        // Uses the same exact-"true" rule as partial.
        boolean queue = Boolean.TRUE.toString().equals(parameters.get(PARAM_QUEUE));

        // newevent may be null. A non-null value is the name that findCustomTrigger matches for
        // triggers rendered later.
        Trigger trigger = new Trigger(event, true, eventName, conditions, body, queue, (String) parameters.get(PARAM_NEWEVENT), description);
        // The trigger is appended before the body is rendered and before validation. It is
        // therefore already in the list when either step returns early or throws.
        elements.add(trigger);

        // Trimming means whitespace-only output becomes empty before hasError inspects it.
        String message = subRenderer.render(body, renderContext, RENDER_MODE).trim();

        if (hasError(message))
        {
            return message; // a nested macro may have failed during rendering so stop here
        }

        // validate that an event with no trigger objects is valid
        // this only checks that any conditions that are present are valid
        // - we must also check the workflow as a whole but this is done on save
        try {
            // A WorkflowException is rethrown as a MacroException carrying the same message, which
            // is the only checked failure execute reports from validation.
            trigger.validate();
        } catch (WorkflowException e) {
            throw new MacroException(e.getMessage());
        }

        // A valid trigger renders nothing, so only nested-macro errors or thrown exceptions
        // produce visible output.
        return "";

    }

    /**
     * A linear scan that returns the first Trigger whose getNewEvent equals the name. Elements
     * that are not Triggers are skipped, and null means no earlier trigger declared the name.
     */
    private Trigger findCustomTrigger(List elements, String name) {
        for (Object o : elements) {
            if (o instanceof Trigger) {
                Trigger trigger = (Trigger) o;
                if (name.equals(trigger.getNewEvent())) {
                    return trigger;
                }
            }
        }

        return null;
    }

    /**
     * Blank covers null, empty and whitespace. A non-blank name is returned untrimmed.
     */
    private String getApprovalName(Map<String, String> macroParams) throws MacroException {
        final String approvalName = macroParams.get(PARAM_APPROVAL);
        if (!StringUtils.isNotBlank(approvalName)) {
            throw new MacroException(comalaI18nBean.getText("com.brineren.confluence.workflow.macros.triggerMacro.approvalNameException"));
        }
        return approvalName;
    }

    /**
     * Reads the "state" key from whichever map it is given. It throws the localized state message
     * when that value is blank.
     */
    private String getStateName(Map<String, String> macroParams) throws MacroException {
        final String stateName = macroParams.get("state");
        if (!StringUtils.isNotBlank(stateName)) {
            throw new MacroException(comalaI18nBean.getText("com.brineren.confluence.workflow.macros.triggerMacro.stateException"));
        }
        return stateName;
    }

    /**
     * Only the name comes from the macro. The other constructor arguments are the fixed values
     * shown, and a blank name throws the localized parameter message.
     */
    private WorkflowParameter getWorkflowParameter(Map<String, String> macroParams) throws MacroException {
        final String paramName = macroParams.get(PARAM_PARAMETER);
        if (!StringUtils.isNotBlank(paramName)) {
            throw new MacroException(comalaI18nBean.getText("com.brineren.confluence.workflow.macros.triggerMacro.paramException"));
        }

        return new WorkflowParameter(paramName, "", null, "", "", true);
    }

    private String getTaskName(Map macroParams) {
        // MapUtils.getString gives null when the map is null or the key is missing, and otherwise
        // the value as a string.
        return MapUtils.getString(macroParams, PARAM_TASK);
    }

    @Override
    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }
}
