/*
 * Builds the texts for task events on a page. One class serves several events: the subject i18n
 * key is passed to the constructor, while the body key is read from the context like the other
 * notifications. The task name, id, assignee, completer and due date come from the context map as
 * Strings. The body links to the page with the task id appended.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class TaskNotification extends Notification {

    protected static final String DEFAULT_TASK_TEMPLATE = "task-event";

    public static final String TASK_NAME_KEY = "taskName";
    public static final String TASK_ID_KEY = "taskId";
    public static final String ASSIGNEE_KEY = "assignee";
    public static final String COMPLETER_KEY = "completer";
    public static final String DUE_DATE_KEY = "dueDate";

    /**
     * Chosen per instance, so the same template "task-event" is used for every kind of task event.
     */
    protected String subjectI18n;

    public TaskNotification (String subjectI18n) {
        this.subjectI18n = subjectI18n;
    }

    @Override
    public String getSubject() {
        // {0} is the escaped task name, {1} the assignee and {2} the completer. Missing keys give
        // null arguments, and a message text may leave unused placeholders out.
        return ComalaI18nBean.getComalaI18nBean().getText(subjectI18n, new String[]{HtmlUtils.htmlEscape((String) getContextProperties().get(TASK_NAME_KEY), "UTF-8"), (String) getContextProperties().get(ASSIGNEE_KEY), (String) getContextProperties().get(COMPLETER_KEY)});
    }

    @Override
    public String getTemplateName() {
        return DEFAULT_TASK_TEMPLATE;
    }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        long pageId = getEntityId();
        String taskId = (String) getContextProperties().get(TASK_ID_KEY);
        // Uses the one-argument overload of htmlEscape, unlike the UTF-8 call in getSubject.
        String taskName = HtmlUtils.htmlEscape((String) getContextProperties().get(TASK_NAME_KEY));
        String assignee = (String) getContextProperties().get(ASSIGNEE_KEY);
        String dueDate = (String) getContextProperties().get(DUE_DATE_KEY);
        String path = this.getBaseUrl() + "/pages/viewpage.action?pageId=" + pageId + "&task=" + taskId;

        // The argument order is {0} name, {1} link, {2} assignee and {3} due date for both message
        // systems.
        switch (notificationMessageSystem) {
            case EMAIL:
                final String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(description, new String[]{taskName, path, assignee, dueDate});
            case SLACK:
                final String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(slackDescription, new String[]{taskName, path, assignee, dueDate});
            default:
                throw new IllegalArgumentException("Type notification not valid");
        }
    }
}
