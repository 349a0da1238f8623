/*
 * Stores markup analytics maps in an Active Objects table as JSON text, one row per persist call,
 * each stamped with its creation time in epoch milliseconds. getAll parses every row back into a
 * map. countNumberOfRecords returns the row count, and removeOldestRecord deletes the row with the
 * smallest CREATED_TIMESTAMP. The single ObjectMapper instance both writes the JSON when saving
 * and parses it when reading.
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
import org.springframework.stereotype.Component;

@Component
public class WorkflowsMarkupAnalyticsAccessorImpl extends ActiveObjectsAccessor implements WorkflowsMarkupAnalyticsAccessor<Map<String,Object>> {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsMarkupAnalyticsAccessorImpl.class);
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void persist(Map<String,Object> markupAnalyticsStats) {
        // Runs the insert in a transaction. An IOException from serialization is thrown before any
        // row is created, and it is logged and swallowed, so the caller gets no signal that
        // nothing was stored.
        getAo().executeInTransaction(() -> {
            try {
                return createRecord(markupAnalyticsStats);
            } catch (IOException e) {
                log.error("error at saving markup analytics",e);
                return null;
            }
        });
    }

    @Override
    public List<Map<String,Object>> getAll() {

        List<Map<String,Object>> result = new ArrayList<>();
        // One catch wraps the whole loop. If any row fails to parse, rows read before it stay in
        // the result, later rows are dropped, and the error is only logged.
        try {
            WorkflowsAnalyticsRecordEntity[] workflowsAnalyticsRecordEntities = getAo().find(WorkflowsAnalyticsRecordEntity.class);
            for (WorkflowsAnalyticsRecordEntity entity : workflowsAnalyticsRecordEntities) {
                    JsonNode jsonNode = objectMapper.readTree(entity.getMarkupAnalytics());
                    // Nested JSON objects and arrays come back as maps and lists. This is how a
                    // stored "usesSupplier" list reaches the presenter as a List.
                    Map<String,Object> storedMarkupAsMap = objectMapper.convertValue(jsonNode, new TypeReference<Map<String, Object>>() {});
                    result.add(storedMarkupAsMap);
            }

        }catch (Exception e){
                log.error("Cannot retrieve data from markup analytics table !! ", e);
        }
        return result;
    }

    @Override
    public void removeOldestRecord() {
        getAo().executeInTransaction(() -> {

            // Sorting by ascending timestamp with limit 1 selects only the oldest row. On an empty
            // table the array is empty.
            WorkflowsAnalyticsRecordEntity[] workflowsAnalyticsRecordEntities = getAo().find(WorkflowsAnalyticsRecordEntity.class, Query.select().order("CREATED_TIMESTAMP ASC").limit(1));
            getAo().delete(workflowsAnalyticsRecordEntities);
            return null;
        });
    }

    @Override
    public int countNumberOfRecords() {
        return getAo().count(WorkflowsAnalyticsRecordEntity.class);
    }

    private BaseWorkflowsAnalitycsMarkupStorageRecord createRecord(Map<String,Object> workflow) throws IOException {
            final String analyticsJsonString = objectMapper.writeValueAsString(workflow);

            // The column names here must match the entity's column mapping, because the values are
            // passed as raw DBParams.
            WorkflowsAnalyticsRecordEntity entity = getAo().create(WorkflowsAnalyticsRecordEntity.class,
                    new DBParam("MARKUP_ANALYTICS", analyticsJsonString),
                    new DBParam("CREATED_TIMESTAMP", System.currentTimeMillis()));
            entity.save();

            // The guard keeps entity.toString() from being built when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Markup saved {} ", entity.toString());
            }
            return entity;
    }
}
