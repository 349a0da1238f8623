/*
 * Configurable task notification email: the caller picks the i18n subject key and, if wanted, a
 * template name, and the subject is filled from task name, assignee and completer in the context
 * map.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.opensymphony.util.TextUtils;

public class TaskEventEmail extends AdHocEmail {

    protected static final String DEFAULT_TASK_TEMPLATE = "task-event";

    public static final String TASKNAME_KEY = "taskName";
    public static final String TASKID_KEY = "taskId";
    public static final String NOTE_KEY = "assignmentNoteHtml";
    public static final String ASSIGNEE_KEY = "assignee";
    public static final String COMPLETER_KEY = "completer";
    public static final String ACTIVITY_DESCRIPTION_I18N = "activityDescription";
    public static final String DUE_DATE_KEY = "dueDate";

    protected String subjectI18n;
    protected String templateName;

    /**
     * Leaves the template name null, so getTemplateName falls back to "task-event".
     */
    public TaskEventEmail(final String subjectI18n) {
        this(subjectI18n, null);
    }

    public TaskEventEmail(final String subjectI18n, final String templateName) {
       this.subjectI18n = subjectI18n;
       this.templateName = templateName;
    }

	@Override
	public String getSubject() {
        // Placeholders are filled in fixed order: task name, assignee, completer; any key not yet
        // added passes null, and every value must be a String or the cast fails.
        return ConfluenceActionSupport.getTextStatic(
                subjectI18n, new String[]{
                        (String) getContextProperties().get(TASKNAME_KEY),
                        (String) getContextProperties().get(ASSIGNEE_KEY),
                        (String) getContextProperties().get(COMPLETER_KEY)});
	}

	@Override
	public String getTemplateName() {
        // Falls back to the default unless a name was set, e.g. new TaskEventEmail(key) gives
        // "task-event" and so the path ".../email/task-event.vm".
        return TextUtils.stringSet(templateName) ? templateName : DEFAULT_TASK_TEMPLATE;
	}
}
