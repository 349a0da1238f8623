/*
 * Base for the notifications. It holds the id of the target entity and a string-keyed property map
 * that callers fill before the subclass builds the subject and body from it. Each subclass names a
 * template, which is resolved to a Velocity path here. The base URL comes from the global settings
 * with one trailing slash trimmed, so subclasses can append paths that start with "/".
 */
package com.brineren.confluence.adhoc.notification.model;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class Notification {
    /**
     * Keys under which callers store the i18n key of the email body text and of the Slack body
     * text.
     */
    public static final String ACTIVITY_DESCRIPTION_I18N = "activityDescription";
    public static final String SLACK_ACTIVITY_DESCRIPTION_I18N = "slackActivityDescription";
    public enum MessageSystem {
        SLACK, EMAIL;
    }
    protected long entityId;

    public abstract String getSubject();
    public abstract String getTemplateName();

    /**
     * For example, "task-event" becomes "/templates/adhocworkflows/email/task-event.vm".
     */
    public String getTemplateLocation() {
        return "/templates/adhocworkflows/email/" + getTemplateName() + ".vm";
    }

    public abstract String getBody(MessageSystem notificationMessageSystem);

    protected Map<String, Object> contextProperties = new HashMap<>();

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }


    /**
     * Replaces any earlier value for the same key. The backing HashMap is not synchronized.
     */
    public void addContextProperty(String key, Object value) {
        contextProperties.put(key, value);
    }

    /**
     * Returns the live map rather than a copy, so callers' changes are seen by later getSubject
     * and getBody calls.
     */
    public Map<String, Object> getContextProperties() {
        return contextProperties;
    }

    protected String getBaseUrl() {
        String domainName = GeneralUtil.getGlobalSettings().getBaseUrl();
        if (StringUtils.isNotBlank(domainName) && domainName.endsWith("/")) {
            domainName = domainName.substring(0, domainName.length() - 1);
        }
        return domainName;
    }
}
