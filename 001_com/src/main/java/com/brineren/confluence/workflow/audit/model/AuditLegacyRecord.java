/*
 * Read-only view of a legacy audit entry identified by space key, content title and user id,
 * extending the AuditRecord interface from another package rather than the model class beside it.
 */
package com.brineren.confluence.workflow.audit.model;

import java.util.Date;
import java.util.Map;

public interface AuditLegacyRecord extends com.brineren.workflow.audit.AuditRecord {

    Date getDate();

    String getSpaceKey();

    String getContentTitle();

    String getUserId();

    String getEventType();

    String getValue();

    Map<String, String> getOldValues();

    Map<String, String> getNewValues();
}
