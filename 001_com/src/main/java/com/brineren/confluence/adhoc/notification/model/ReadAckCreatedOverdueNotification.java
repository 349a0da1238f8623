/*
 * Builds the texts for a read acknowledgement whose due date has passed. The subject comes from a
 * fixed i18n key with the page title. The body fills the caller-stored email or Slack i18n key
 * with the absolute page URL and the title. It takes the same inputs as the non-overdue read-ack
 * notice and differs only in the subject key and the template.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

public class ReadAckCreatedOverdueNotification extends Notification {

    public static final String PAGE_TITLE_KEY = "pageTitle";
    public static final String PAGE_PATH_KEY = "pagePath";

    @Override
    public String getSubject() {
        // The page title is inserted unescaped. A missing title yields a null argument rather than
        // an exception.
        return ComalaI18nBean.getComalaI18nBean().getText("readack.notification.duedate.expired.subject", new String[]{(String)getContextProperties().get(PAGE_TITLE_KEY)});
    }

    @Override
    public String getTemplateName() { return "read-ack-overdue"; }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        // The path must start with "/" because the base URL has its trailing slash trimmed. A
        // missing path or title throws NullPointerException at toString.
        String path = getBaseUrl() + getContextProperties().get(PAGE_PATH_KEY).toString();
        String title = getContextProperties().get(PAGE_TITLE_KEY).toString();

        // The argument order is {0} URL and {1} title for both message systems.
        switch (notificationMessageSystem) {
            case EMAIL:
                final String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(description, new String[]{path, title});
            case SLACK:
                final String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(slackDescription, new String[]{path, title});
            default:
                throw new IllegalArgumentException("Type notification not valid");
        }
    }
}
