/*
 * Contract for workflow auditing: write one new audit entry, and read legacy audit records,
 * optionally narrowed to one space key.
 */
package com.brineren.confluence.workflow.audit.service;

import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.model.AuditRecord;

import java.util.List;

import javax.annotation.Nullable;

public interface AuditService {
  void addRecord(AuditRecord auditRecord);

  List<AuditLegacyRecord> getLegacyRecords(@Nullable String spaceKey);
}
