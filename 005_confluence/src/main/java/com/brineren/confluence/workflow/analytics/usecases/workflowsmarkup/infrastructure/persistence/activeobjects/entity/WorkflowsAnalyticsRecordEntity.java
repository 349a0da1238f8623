/*
 * Maps the record shape onto the CwMarkupAnalytics table as an Active Objects entity with a Long
 * key.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

@Table("CwMarkupAnalytics")
public interface WorkflowsAnalyticsRecordEntity extends RawEntity<Long>, BaseWorkflowsAnalitycsMarkupStorageRecord {
}
