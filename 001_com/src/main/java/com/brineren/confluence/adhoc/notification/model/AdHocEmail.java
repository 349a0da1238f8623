/*
 * Base for ad hoc workflow notification emails: a subclass supplies the subject and template name,
 * and callers fill a shared context map that both the subject text and the Velocity template read.
 */
package com.brineren.confluence.adhoc.notification.model;

import java.util.HashMap;
import java.util.Map;

public abstract class AdHocEmail {
    protected long entityId;

	public abstract String getSubject();
	public abstract String getTemplateName();

	/**
	 * Builds the path from the subclass name, so "state-assigned" gives
	 * "/templates/adhocworkflows/email/state-assigned.vm".
	 */
	public String getTemplateLocation() {
		return "/templates/adhocworkflows/email/" + getTemplateName() + ".vm";
	}

	protected Map<String, Object> contextProperties = new HashMap<>();
	
    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    /**
     * Adding a key that is already present replaces its earlier value.
     */
    public void addContextProperty(String key, Object value) {
        contextProperties.put(key, value);
    }

    /**
     * Returns the live map itself, so changes made through it affect this email.
     */
    public Map<String, Object> getContextProperties() {
        return contextProperties;
    }
}
