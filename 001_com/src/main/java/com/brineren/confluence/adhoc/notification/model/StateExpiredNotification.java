/*
 * Builds the texts for a workflow state on a page whose time has expired. The subject uses a fixed
 * i18n key with the escaped state name and the page title. The body fills the caller-stored email
 * or Slack i18n key with the state name, the absolute page URL and the title. Unlike the approval
 * notice, Slack also gets the escaped state name.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class StateExpiredNotification extends Notification {

    public static final String STATE_NAME = "stateName";
    public static final String PAGE_TITLE_KEY = "pageTitle";
    public static final String PAGE_PATH_KEY = "pagePath";

    @Override
    public String getSubject() {
        // {0} is the state name, HTML-escaped with UTF-8, and {1} is the raw page title.
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.state.notification.expired.subject", new String[]{
                HtmlUtils.htmlEscape((String)getContextProperties().get(STATE_NAME), "UTF-8"),
                (String) getContextProperties().get(PAGE_TITLE_KEY)
        });
    }

    @Override
    public String getTemplateName() {
        return "state-expired";
    }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {

        // The state name is escaped once here and reused by both branches.
        String stateName = HtmlUtils.htmlEscape((String) getContextProperties().get(STATE_NAME), "UTF-8");
        String title = (String) getContextProperties().get(PAGE_TITLE_KEY);
        // A missing path throws NullPointerException at toString. A missing title only yields a
        // null argument, because it is cast rather than converted.
        String path = getBaseUrl() + getContextProperties().get(PAGE_PATH_KEY).toString();
        // The argument order is {0} state, {1} URL and {2} title for both message systems.
        switch (notificationMessageSystem) {
            case EMAIL:
                final String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(description, new String[]{stateName, path, title});
            case SLACK:
                final String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(slackDescription, new String[]{stateName, path, title});
            default:
                throw new IllegalArgumentException("Type notification not valid");
        }
    }
}
