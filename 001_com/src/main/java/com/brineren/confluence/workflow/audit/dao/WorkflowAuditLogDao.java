package com.brineren.confluence.workflow.audit.dao;

import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Data access object for the audit log. Allows fetching of serialized audit
 * records.
 */
public interface WorkflowAuditLogDao {

	/**
	 * Fetches the audit log records of a space, or the global ones when no
	 * space key is given, deserialising them if necessary.
	 */
	public List<AuditLegacyRecord> getAuditLogRecords(@Nullable String spaceKey);
}
