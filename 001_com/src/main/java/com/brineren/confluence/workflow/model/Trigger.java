/*
 * Workflow trigger that binds a Confluence event, optional conditions held by the base element and
 * a body of action text, and serializes itself back to trigger macro markup. The constructor
 * resolves, through TriggerEvents, the event classes that fire it. toMacro writes the event name,
 * event-specific parameters, each condition's parameters, optional flags and the trimmed action as
 * the body. getFormatedAction and getTrimmedAction return whitespace-normalised forms of the
 * action.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.tasks.event.TaskEvent;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.event.WorkflowPageParameterUpdatedEvent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Trigger extends WorkflowElement implements Macroable {
    String action;
    ConfluenceEvent event;
    /**
     * Event classes this trigger reacts to, computed once from event in the constructor.
     */
    Class[] triggeringEvents;
    int version;
    boolean queue;
    String eventName;
    String newEvent;
    private boolean explicit;
    private String description;

    public Trigger(ConfluenceEvent event, boolean explicit, String eventName, List<Condition> conditions, String action, boolean queue, String newEvent, String description) {
        super(conditions);
        this.event = event;
        this.eventName = eventName;
        this.action = action;
        this.queue = queue;
        this.newEvent = newEvent;
        this.explicit = explicit;
        this.description = description;

        triggeringEvents = TriggerEvents.getTriggerEvents(event);
    }

    public String getDescription() {
        return description;
    }

    public Class[] getTriggeringEvents() {
        return triggeringEvents;
    }

    public void setVersion(int version) {
        this.version = version;

    }

    public String getAction() {
        return action;
    }

    /**
     * Returns the stored action, whatever event is passed.
     */
    public String getAction(ConfluenceEvent event) {
        return action;
    }

    public String getTrimmedAction(ConfluenceEvent event) {
        // Strips the spaces and tabs that follow each newline, then trims both ends, so a,
        // newline, three spaces, b becomes a, newline, b.
        return getAction(event).replaceAll("\n\\p{Blank}*", "\n").trim();
    }

    public boolean isQueue() {
        return queue;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getSimpleName());
        // Produces text of the form ClassName event->cond|cond|, with a separator after every
        // condition including the last.
        sb.append(" ").append(TriggerEvents.eventToString(event)).append("->");
        for (Condition condition : this.conditions) {
            sb.append(condition.toString()).append("|");
        }
        return sb.toString();
    }

    public ConfluenceEvent getEvent() {
        return event;
    }

    public String getNewEvent() {
        return newEvent;
    }

    public void validate() throws WorkflowException {
        // Label actions on page creation are caught by a plain substring search of the action
        // text. Any occurrence of addlabel or removelabel, even inside another word, fails
        // validation.
        if (event instanceof PageCreateEvent) {
            if (action.indexOf("addlabel") >= 0 || action.indexOf("removelabel") >= 0) {
                throw new WorkflowException("adding/removing labels when creating pages is not supported at this time");
            }
        }
    }

    public String getFormatedAction() {
        return fixIndentation(action.trim());

    }

    private String fixIndentation(String str) {
        // Removes the common leading-space indent of the lines after the first, since the first
        // line already lost its indent to the trim. Example: a, four spaces b, six spaces c gives
        // minSpaces 4 and the result a, b, two spaces c on separate lines.
        String[] lines = str.trim().split("\r\n|\r|\n");
        if (lines.length == 1)
            return str.trim();

        int minSpaces = Integer.MAX_VALUE;
        // Empty lines are skipped when finding the minimum, and only spaces are counted, so a
        // tab-indented line gives 0.
        for (int i = 1; i < lines.length; i++) {

            char[] chars = lines[i].toCharArray();
            if (chars.length > 0) {
                int spaces = 0;
                for (int j = 0; j < chars.length && chars[j] == ' '; j++) {
                    spaces++;
                }

                if (spaces < minSpaces) {
                    minSpaces = spaces;
                }
            }
        }
        // minSpaces stays at Integer.MAX_VALUE only when every later line is empty, and then the
        // trimmed input is returned unchanged.
        if (minSpaces < Integer.MAX_VALUE) {
            StringBuffer extraIndent = new StringBuffer();
            for (int i = 0; i < minSpaces; i++) {
                extraIndent.append(' ');
            }
            String indent = extraIndent.toString();
            StringBuffer sb = new StringBuffer();
            if (lines[0].trim().length() > 0) {
                sb.append(lines[0]);
                sb.append("\n");
            }
            boolean first = true;
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                // Lines lacking the full indent are kept as they are, except that a blank second
                // line is dropped.
                if (lines[i].indexOf(indent) == 0) {
                    sb.append(line.substring(minSpaces)).append("\n");

                } else {
                    if (!first || line.trim().length() > 0)
                        sb.append(line).append("\n");
                }
                first = false;
            }

            return sb.toString().trim();
        }
        return str.trim();
    }

    public String getEventDescriptionWiki() {
        StringBuffer wiki = new StringBuffer(TriggerEvents.eventToString(event));
        if (queue)
            wiki.append(" (action will be queued)");
        return wiki.toString();
    }

    public SerializableMacro toMacro()
    {
        SerializableMacro macro =  new SerializableMacro( "trigger", true);
        // The event name is added before any other parameter, followed by the event-specific ones
        // and then each condition's own.
        macro.addParameter(eventName);
        appendEventParameters(macro);
        for(Condition condition: this.conditions){
            condition.addMacroParameters(macro);
        }
        // queue is written only when true, and newevent and description only when non-blank, so
        // default values leave no parameter behind.
        if(queue)
            macro.addParameter( "queue", queue);
        if (StringUtils.isNotBlank(newEvent)) {
            macro.addParameter( "newevent", newEvent);
        }
        if (StringUtils.isNotBlank(description)) {
            macro.addParameter( "description", description);
        }
        macro.setBody(action.trim());
        return macro;
    }

    private void appendEventParameters(SerializableMacro macro) {
        // Only the first matching event type adds parameters, and other event types add none. A
        // null label name, a missing task, or a missing workflow parameter or parameter name
        // leaves that parameter out.
        if(event instanceof InternalApprovalEvent)
        {
            InternalApprovalEvent approvalEvent = (InternalApprovalEvent) event;
            macro.addParameter("approval", approvalEvent.getApprovalName());
            if(approvalEvent.isPartial())
            {
                macro.addParameter("partial", true);
            }
        }
        else if(event instanceof LabelEvent)
        {
            LabelEvent labelEvent = (LabelEvent) event;
            if(labelEvent.getLabel().getName() != null) {
                macro.addParameter("label", labelEvent.getLabel().getName());
            }
        }
        else if(event instanceof StateTransitionEvent)
        {
            StateTransitionEvent stateTransitionEvent = (StateTransitionEvent) event;
            macro.addParameter("state", stateTransitionEvent.getState().getState());
        }
        else if(event instanceof WorkflowCustomEvent)
        {
            WorkflowCustomEvent workflowCustomEvent = (WorkflowCustomEvent) event;
            macro.addParameter("success", workflowCustomEvent.isSuccess());
        }
        else if (event instanceof TaskEvent) {
            TaskEvent taskEvent = (TaskEvent) event;
            if (taskEvent.getTask() != null) {
                macro.addParameter("task", taskEvent.getTask().getName());
            }
        }
        else if (event instanceof WorkflowPageParameterUpdatedEvent) {
            WorkflowPageParameterUpdatedEvent paramEvent = (WorkflowPageParameterUpdatedEvent) event;
            if (paramEvent.getWorkflowParameter() != null && paramEvent.getWorkflowParameter().getName() != null) {
                macro.addParameter("parameter", paramEvent.getWorkflowParameter().getName());
            }
        }
    }

    public int getVersion() {
        return version;
    }

    public boolean isExplicit() {
        return explicit;
    }
}
