/*
 * Builds the subject and body of a state-assigned message from the context properties set on the
 * notification. The subject uses a fixed text key. The body picks its text key from the context
 * according to the message system it is sent to, and fills in the state name, the page link and
 * the page title.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

/**
 * State-assigned notification. It needs the state name, the page title, the page path and the
 * note (HTML) in its context.
 */
public class StateAssignedNotification extends Notification {

    public static final String STATE_NAME = "stateName";
    public static final String PAGE_TITLE_KEY = "pageTitle";
    public static final String PAGE_PATH_KEY = "pagePath";
    public static final String NOTE_KEY = "assignmentNoteHtml";

    @Override
    public String getSubject() {
        // The page title is the only argument of the subject text; a missing title is passed on as
        // null.
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.state.notification.assigned.subject",
                new String[]{(String) getContextProperties().get(PAGE_TITLE_KEY)});
    }

    @Override
    public String getTemplateName() {
        return "state-assigned";
    }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        // Only the state name is HTML-escaped; the title goes into the text as it is, and the link
        // is the base URL followed directly by the stored page path.
        String stateName = HtmlUtils.htmlEscape((String) getContextProperties().get(STATE_NAME), "UTF-8");
        String title = (String) getContextProperties().get(PAGE_TITLE_KEY);
        String path = getBaseUrl() + getContextProperties().get(PAGE_PATH_KEY);
        // Email and Slack read different text keys from the context but pass the same three
        // arguments in the same order: state name, link, title. Any other message system throws.
        switch (notificationMessageSystem) {
            case EMAIL:
                return ComalaI18nBean.getComalaI18nBean().getText((String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N),
                        new String[]{stateName, path, title});
            case SLACK:
                return ComalaI18nBean.getComalaI18nBean().getText((String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N),
                        new String[]{stateName, path, title});
            default:
                throw new IllegalArgumentException("Type notification not valid");
        }
    }
}
