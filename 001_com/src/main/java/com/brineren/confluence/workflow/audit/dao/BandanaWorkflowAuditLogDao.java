/*
 * Persists audit logs in Bandana as one JSON list per context, all under a single key, with
 * makeContext choosing the context from the space key. Reads deserialise the whole list into a new
 * ArrayList. saveAuditLogRecord reads the list, converts the incoming AuditRecord into a
 * WorkflowAuditLegacyRecord, appends it and writes the whole list back. removeAllRecords drops the
 * key, which empties that context's log in one step.
 */
package com.brineren.confluence.workflow.audit.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.util.JsonSerialiserUtil;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.model.WorkflowAuditLegacyRecord;
import com.brineren.workflow.audit.AuditRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * {@link WorkflowAuditLogDao} implementation using Confluence's bandana.
 * <p/>
 * Records of a space are read from the space context, global records from
 * the Brineren context.
 */
@Component
public class BandanaWorkflowAuditLogDao implements WorkflowAuditLogDao {

	private final BandanaManager bandanaManager;
	
	/**
	 * Every context stores its log under this same key; the context, not the key, keeps one
	 * space's log apart from another.
	 */
	public static final String WORKFLOW_AUDIT_LOG_KEY = "com.brineren.adocworkflows.auditlog";

	/**
	 * Bound to WorkflowAuditLegacyRecord, so the lists it reads hold that type; they are copied
	 * into AuditLegacyRecord lists for callers.
	 */
	private final JsonSerialiserUtil<WorkflowAuditLegacyRecord> auditRecordSerialiser = new JsonSerialiserUtil<WorkflowAuditLegacyRecord>(WorkflowAuditLegacyRecord.class);

	public BandanaWorkflowAuditLogDao(@ComponentImport BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
	}

	@Override
	public List<AuditLegacyRecord> getAuditLogRecords(String spaceKey) {
		BandanaContext context = makeContext(spaceKey);
		final String json = (String) bandanaManager.getValue(context,
				WORKFLOW_AUDIT_LOG_KEY);

		// A missing or blank value yields an empty, mutable list rather than null.
		if (StringUtils.isNotBlank(json)) {
			return new ArrayList<AuditLegacyRecord>(auditRecordSerialiser.deserialiseList(json));
		}
		return new ArrayList<AuditLegacyRecord>();
	}

	@Override
	public synchronized void saveAuditLogRecord(AuditRecord record) {
		BandanaContext context = makeContext(record.getSpaceKey());
		List<WorkflowAuditLegacyRecord> records = new ArrayList<WorkflowAuditLegacyRecord>();
		final String json = (String) bandanaManager.getValue(context, WORKFLOW_AUDIT_LOG_KEY);
		if (StringUtils.isNotBlank(json)) {
			records.addAll(auditRecordSerialiser.deserialiseList(json));
		}
		// When either value map is set, the record is stored as a change with old and new values;
		// only when both are null is it stored with the content title and a single value. For
		// example, a change with null old values and a new map still takes the first form.
		WorkflowAuditLegacyRecord legacyRecord = record.getOldValues() != null || record.getNewValues() != null
				? new WorkflowAuditLegacyRecord(record.getDate(), record.getSpaceKey(), record.getUserId(), record.getEventType(), record.getOldValues(), record.getNewValues())
				: new WorkflowAuditLegacyRecord(record.getDate(), record.getSpaceKey(), record.getContentTitle(), record.getUserId(), record.getEventType(), record.getValue());
		records.add(legacyRecord);
		// Writing back under the same key replaces the previous JSON with the list that now ends
		// with the new record.
		bandanaManager.setValue(context, WORKFLOW_AUDIT_LOG_KEY, auditRecordSerialiser.serialiseList(records));
	}

	@Override
	public void removeAllRecords(String spaceKey) {
		bandanaManager.removeValue(makeContext(spaceKey), WORKFLOW_AUDIT_LOG_KEY);
	}

	private KeyedBandanaContext makeContext(String spaceKey) {
		// A null or blank key selects the Brineren context, where global records live; any other
		// key selects that space's context.
		return StringUtils.isNotBlank(spaceKey) ? new ConfluenceBandanaContext(spaceKey)
				: (KeyedBandanaContext) BrinerenBandanaContext.BRINEREN_CONTEXT;
	}

}
