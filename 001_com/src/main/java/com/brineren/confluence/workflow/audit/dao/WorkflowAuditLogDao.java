package com.brineren.confluence.workflow.audit.dao;

import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.workflow.audit.AuditRecord;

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

	/**
	 * Appends a record to the log of its space (the global log when it has no space).
	 */
	public void saveAuditLogRecord(AuditRecord record);

	/**
	 * Empties the log of a space, or the global log when no space key is given.
	 */
	public void removeAllRecords(@Nullable String spaceKey);
}
