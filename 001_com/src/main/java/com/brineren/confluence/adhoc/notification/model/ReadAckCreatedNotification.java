/*
 * Builds the texts for a read-acknowledgement request on a page. The subject uses a fixed i18n key
 * with the page title. The body uses the i18n key the caller stored in the context, filled with
 * the absolute page URL and the title. The email and Slack bodies differ only in which stored key
 * they read.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

public class ReadAckCreatedNotification extends Notification {

    public static final String PAGE_TITLE_KEY = "pageTitle";
    public static final String PAGE_PATH_KEY = "pagePath";

    @Override
    public String getSubject() {
        // The title is inserted without HTML escaping. A non-String value fails the cast.
        return ComalaI18nBean.getComalaI18nBean().getText("readack.notification.created.subject", new String[]{(String)getContextProperties().get(PAGE_TITLE_KEY)});
    }

    @Override
    public String getTemplateName() { return "read-ack-assigned"; }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        // The stored path is appended directly to the base URL, which has no trailing slash, so
        // the path must start with "/". A missing path or title throws NullPointerException.
        String path = getBaseUrl() + getContextProperties().get(PAGE_PATH_KEY).toString();
        String title = getContextProperties().get(PAGE_TITLE_KEY).toString();

        // Both branches pass {0} URL and {1} title, so the message texts must use that order.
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
