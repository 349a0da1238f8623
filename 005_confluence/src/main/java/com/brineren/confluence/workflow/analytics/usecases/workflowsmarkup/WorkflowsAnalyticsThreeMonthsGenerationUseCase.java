/*
 * Keeps a history of at most THREE_MONTHS_ROWS analytics rows and returns their merged total. Each
 * call builds a fresh row through WorkflowMarkupAnalyticsGenerationUseCase, drops the oldest
 * stored row when the history is full, stores the new row and merges all stored rows. Any
 * exception is logged and not rethrown, and the returned map is empty unless the merge step
 * finished.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup;

import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsMarkupAnalyticsAccessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsAnalyticsThreeMonthsGenerationUseCase {
    private static final Logger log = LoggerFactory.getLogger(WorkflowsAnalyticsThreeMonthsGenerationUseCase.class);
    /**
     * History limit in rows. With this many rows or more stored, one row is removed before the new
     * one is added.
     */
    protected static final int THREE_MONTHS_ROWS = 90;
    protected static final String NUMBER_OF_ROWS_PROCESSED = "numberOfRowsProcessed";
    private final WorkflowsMarkupAnalyticsAccessor<Map<String, Object>> markupAnalyticsLocalStorage;
    private final WorkflowMarkupAnalyticsGenerationUseCase workflowMarkupAnalyticsGenerationUseCase;
    private final WorkflowsMergeUseCase workflowsMergeUseCase;


    public WorkflowsAnalyticsThreeMonthsGenerationUseCase(WorkflowsMarkupAnalyticsAccessor<Map<String, Object>> markupAnalyticsLocalStorage,
                                                          WorkflowMarkupAnalyticsGenerationUseCase workflowMarkupAnalyticsGenerationUseCase) {
        this.markupAnalyticsLocalStorage = markupAnalyticsLocalStorage;
        this.workflowMarkupAnalyticsGenerationUseCase = workflowMarkupAnalyticsGenerationUseCase;
        this.workflowsMergeUseCase = new WorkflowsMergeUseCase(new ObjectMapper());
    }


    public Map<String, Object> generateThreeMonthsAggregate() {
        HashMap<String, Object> result = new HashMap<>();
        try {
            // perform reports failure by throwing, so a failed generation skips both storing and
            // merging.
            Map<String, Object> todayMarkupAnalytics = workflowMarkupAnalyticsGenerationUseCase.perform();
            int numberOfRecords = markupAnalyticsLocalStorage.countNumberOfRecords();

            // Only one row is removed per call. With 89 rows none goes and 90 remain; with 90, one
            // goes and 90 remain.
            if (numberOfRecords >= THREE_MONTHS_ROWS) {
                markupAnalyticsLocalStorage.removeOldestRecord();
            }

            markupAnalyticsLocalStorage.persist(todayMarkupAnalytics);

            List<Map<String, Object>> searchByDate = markupAnalyticsLocalStorage.getAll();
            result = searchByDate
                    .stream()
                    .reduce(new HashMap<>(),
                            (accumulator, currentWorkflow) -> (HashMap<String, Object>) workflowsMergeUseCase.merge(accumulator, currentWorkflow),
                            (partialAccumulator, otherPartialAccumulator) -> (HashMap<String, Object>) workflowsMergeUseCase.merge(partialAccumulator, partialAccumulator));
            // Reports the number of rows merged, including today's row. It is wrapped in a set so
            // it merges like other values.
            result.put(NUMBER_OF_ROWS_PROCESSED, new HashSet<>(Collections.singletonList(String.valueOf(searchByDate.size()))));
        } catch (Exception e) {
            log.warn("Error performing markup analytics 90 generation {}", e.getMessage());
        }
        return result;
    }

}
