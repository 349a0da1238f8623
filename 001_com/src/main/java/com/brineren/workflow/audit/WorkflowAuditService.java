package com.brineren.workflow.audit;

import java.util.List;

/**
 * The workflow audit service manages the storage of
 * {@link AuditRecord} instances.
 *
 * @deprecated
 */
@Deprecated
public interface WorkflowAuditService
{
    /**
     * Adds a single record to the audit log.
     *
     * @param record the record to store
     */
    void addRecord(AuditRecord record);

    /**
     * Returns audit records for the given permission type; how that argument filters them is up to
     * the implementation.
     */
    List<AuditRecord> getRecords(final String permissionType);
}
