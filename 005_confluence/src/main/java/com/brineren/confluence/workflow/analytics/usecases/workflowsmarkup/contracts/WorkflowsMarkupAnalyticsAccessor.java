/*
 * Defines storage for analytics records of type U: column names for the id, the markup and the
 * creation time, plus persisting, listing, counting and removing the oldest record.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts;

import java.util.List;

public interface WorkflowsMarkupAnalyticsAccessor<U> {

    String ID_FIELD = "ID";

    String MARKUP_FIELD = "MARKUP_ANALYTICS";

    String CREATED_TIMESTAMP_FIELD = "CREATED_TIMESTAMP";

    void persist(U markupAnalyticsStats);

    List<U> getAll();

    void removeOldestRecord();

    int countNumberOfRecords();

}
