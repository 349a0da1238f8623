/*
 * Defines the shape of a stored analytics record: an auto-increment id mapped to the ID column, a
 * required creation timestamp and a markup string.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects.entity;

import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsMarkupAnalyticsAccessor;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

public interface BaseWorkflowsAnalitycsMarkupStorageRecord {

    @AutoIncrement
    @NotNull
    @PrimaryKey(WorkflowsMarkupAnalyticsAccessor.ID_FIELD)
    Long getId();

    @NotNull
    Long getCreatedTimestamp();

    void setCreatedTimestamp(long createdTimestamp);

    String getMarkupAnalytics();

    /**
     * Unlimited length lets the serialized JSON exceed the usual short string column limit.
     */
    @StringLength(value = StringLength.UNLIMITED)
    void setMarkupAnalytics(String markupAnalytics);
}
