/*
 * Stores analytics maps as JSON strings in the Active Objects table and reads them back as maps.
 * persist serializes the map and creates a row stamped with the current time inside a transaction.
 * getAll parses every row, removeOldestRecord deletes the row with the smallest timestamp, and
 * countNumberOfRecords returns the number of rows.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects;

import com.brineren.confluence.util.ActiveObjectsAccessor;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsMarkupAnalyticsAccessor;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects.entity.BaseWorkflowsAnalitycsMarkupStorageRecord;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.persistence.activeobjects.entity.WorkflowsAnalyticsRecordEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsMarkupAnalyticsAccessorImpl extends ActiveObjectsAccessor implements WorkflowsMarkupAnalyticsAccessor<Map<String, Object>> {

	private static final Logger log = LoggerFactory.getLogger(WorkflowsMarkupAnalyticsAccessorImpl.class);

    /**
     * One mapper is used by every call, both to write and to read the JSON.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public void persist(final Map<String, Object> markupAnalyticsStats) {
		// If serialization fails, the error is logged and the callback returns null. No row is
		// created and the caller sees no exception.
		getAo().executeInTransaction(() -> {
			try {
				return createRecord(markupAnalyticsStats);
			} catch (IOException e) {
				log.error("error at saving markup analytics", e);
				return null;
			}
		});
	}

	@Override
	public List<Map<String, Object>> getAll() {
		List<Map<String, Object>> result = new ArrayList<>();
		// Any failure while finding or parsing ends the loop: rows parsed so far are still
		// returned, later rows are dropped and the exception is only logged.
		try {
            WorkflowsAnalyticsRecordEntity[] workflowsAnalyticsRecordEntities = getAo().find(WorkflowsAnalyticsRecordEntity.class);
			for (WorkflowsAnalyticsRecordEntity entity:workflowsAnalyticsRecordEntities) {
				JsonNode jsonNode = objectMapper.readTree(entity.getMarkupAnalytics());
                // convertValue produces nested maps, lists and boxed scalars, so a JSON array
                // stored under usesSupplier comes back as a List.
                Map<String, Object> storedMarkupAsMap = objectMapper.convertValue(jsonNode, new TypeReference<Map<String, Object>>(){});
				result.add(storedMarkupAsMap);
			}
		} catch (Exception e) {
			log.error("Cannot retrieve data from markup analytics table !! ", e);
		}
		return result;
	}

	@Override
	public void removeOldestRecord() {
		getAo().executeInTransaction(() -> {
			// Sorting by timestamp in ascending order with a limit of 1 selects the earliest row.
			// On an empty table, find returns an empty array.
			WorkflowsAnalyticsRecordEntity[] workflowsAnalyticsRecordEntities = getAo().find(WorkflowsAnalyticsRecordEntity.class, Query.select().order("CREATED_TIMESTAMP ASC").limit(1));
            getAo().delete(workflowsAnalyticsRecordEntities);
			return null;
		});
	}

	@Override
	public int countNumberOfRecords() {
		return getAo().count(WorkflowsAnalyticsRecordEntity.class);
	}

    private BaseWorkflowsAnalitycsMarkupStorageRecord createRecord(Map<String, Object> workflow) throws IOException {
        String analyticsJsonString = objectMapper.writeValueAsString(workflow);
        // The DBParam names must match the column constants. The timestamp is in milliseconds
        // since the epoch, taken when the row is created.
        WorkflowsAnalyticsRecordEntity entity = getAo().create(WorkflowsAnalyticsRecordEntity.class, new DBParam(MARKUP_FIELD, analyticsJsonString), new DBParam(CREATED_TIMESTAMP_FIELD, System.currentTimeMillis()));
        entity.save();
        if (log.isDebugEnabled()) {
            log.debug("Markup saved {} ", entity.toString());
        }
        return entity;
    }
}
