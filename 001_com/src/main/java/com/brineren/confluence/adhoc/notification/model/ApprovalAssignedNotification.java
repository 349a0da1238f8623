/*
 * Builds the subject and body of a notice that an approval has been assigned. It reads the
 * approval name, page title and assignee from the inherited context property map, which the caller
 * must fill first. The body links to the page and carries an approval id made from hash codes. The
 * email body HTML-escapes the approval name and the Slack body sends it raw.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.i18n.ComalaI18nBean;

import org.springframework.web.util.HtmlUtils;

public class ApprovalAssignedNotification extends Notification {

    public static final String APPROVAL_NAME_KEY = "approvalName";
    public static final String ASSIGNEE_KEY = "assignee";
    public static final String PAGE_TITLE_KEY = "pageTitle";
    public static final String NOTE_KEY = "assignmentNoteHtml";


    @Override
    public String getSubject() {
        // The approval name is HTML-escaped with UTF-8 and the page title is passed as is. Both
        // are cast to String, so a value of another type throws ClassCastException.
        return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.approval.notification.assigned.subject", new String[]{HtmlUtils.htmlEscape((String)getContextProperties().get(APPROVAL_NAME_KEY), "UTF-8"),(String) getContextProperties().get(PAGE_TITLE_KEY)});
    }

    @Override
    public String getTemplateName() { return "approval-assigned"; }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        ConfluenceUser assignee = (ConfluenceUser) getContextProperties().get(ASSIGNEE_KEY);
        // Joins the String.hashCode of the approval name and of the assignee's user name. A
        // negative hash gives a double dash, e.g. "approvalv2--15-42". An absent assignee throws
        // NullPointerException here.
        String approvalId = "approvalv2-" + getContextProperties().get(APPROVAL_NAME_KEY).hashCode() + "-" + assignee.getName().hashCode();
        String approvalLinkHtml = this.getBaseUrl() + "/pages/viewpage.action?pageId=" + getEntityId() + "&approval=" + approvalId;
        // The i18n key for the body text is not fixed here. The caller stores it under
        // ACTIVITY_DESCRIPTION_I18N or SLACK_ACTIVITY_DESCRIPTION_I18N, and it is filled with {0}
        // name and {1} link.
        switch (notificationMessageSystem) {
            case EMAIL:
                final String description = (String) getContextProperties().get(ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(description,
                        new String[]{HtmlUtils.htmlEscape((String) getContextProperties().get(APPROVAL_NAME_KEY), "UTF-8"), approvalLinkHtml});
            case SLACK:
                final String slackDescription = (String) getContextProperties().get(SLACK_ACTIVITY_DESCRIPTION_I18N);
                return ComalaI18nBean.getComalaI18nBean().getText(slackDescription,
                        new String[]{(String) getContextProperties().get(APPROVAL_NAME_KEY), approvalLinkHtml});
            // Reached only if MessageSystem gains another constant. A null argument throws
            // NullPointerException at the switch instead.
            default:
                throw new IllegalArgumentException("Type notification not valid");
        }
    }
}
