/*
 * Builds one analytics map from every workflow JSON held in a store, then empties the store. Each
 * stored string is read into a map, and each top-level entry of that map passes through the five
 * parser consumers in a fixed order into a fresh per-workflow map. That map is then merged with
 * the running aggregate by WorkflowsMergeUseCase. The JSON reading and the conversion to a map
 * share the one ObjectMapper built in the constructor.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup;

import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.WorkflowsStoreGateway;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowMarkupAnalyticsGenerationUseCase {
    private static final Logger log = LoggerFactory.getLogger(WorkflowMarkupAnalyticsGenerationUseCase.class);
    private final WorkflowsStoreGateway<String, String> analyticsStoreGateway;
    private final ObjectMapper objectMapper;
    final WorkflowsMergeUseCase workflowsMergeUseCase;
    final MapWorkflowsMarkupParserUseCase parser;

    public WorkflowMarkupAnalyticsGenerationUseCase(WorkflowsStoreGateway<String, String> analyticsStoreGateway) {
        this.analyticsStoreGateway = analyticsStoreGateway;
        this.objectMapper = new ObjectMapper();
        this.workflowsMergeUseCase = new WorkflowsMergeUseCase(objectMapper);
        this.parser = new MapWorkflowsMarkupParserUseCase();
    }

    /**
     * Returns the merged aggregate, or an empty map when the store holds nothing.
     */
    public Map<String, Object> perform()  {
        HashMap<String, Object> result = new HashMap<>();
        try {
            log.debug("===[START Generating Workflow Markup Analitycs]===");
                // Each stored string is parsed to JSON, then to a map, run through the parsers and
                // merged in. A string that fails to parse makes Optional.get throw. The catch
                // below then rethrows, so a failure is not reported as an empty aggregate.
                result = analyticsStoreGateway.getAll()
                        .map(workflowsMergeUseCase::toJsonNode)
                        .map(Optional::get)
                        .map(jsonNode -> objectMapper.convertValue(jsonNode, new TypeReference<Map<String,Object>>(){}))
                        .reduce(
                                new HashMap<>(),
                                (accumulator, currentWorkflow) -> getStringObjectHashMap(accumulator, (HashMap<String, Object>)(currentWorkflow)),
                                (partialAccumulator, otherPartialAccumulator) -> (HashMap<String, Object>)workflowsMergeUseCase.merge(partialAccumulator, partialAccumulator)
                        );
            log.debug("===[END Generating Workflow Markup Analytics]===");
            // The store is cleared only after the whole aggregate is built. A failure skips this
            // step, so the stored entries remain for the next run.
            analyticsStoreGateway.removeAll();
        } catch (Exception e) {
            log.warn("Error performing markup analytics generation {}", e.getMessage());
            throw new IllegalStateException("Markup analytics generation failed", e);
        }
        return result;
    }

    /**
     * Every parser sees every entry. Each one ignores keys it does not handle, except
     * parseProperties, which looks at all of them.
     */
    private HashMap<String, Object> getStringObjectHashMap(HashMap<String, Object> accumulator, HashMap<String, Object> currentWorkflow) {
        Map<String, Object> map = new HashMap<>();
        currentWorkflow
                .entrySet()
                .forEach(keyValue -> {
                    parser.parseProperties
                            .andThen(parser.parseReadAck)
                            .andThen(parser.parseStates)
                            .andThen(parser.parseTriggers)
                            .andThen(parser.parseParameters).accept(keyValue, map);
                });
        // merge folds the accumulator into the per-workflow map and returns that map, which
        // becomes the new accumulator.
        return (HashMap<String, Object>)workflowsMergeUseCase.merge(accumulator, map);
    }


}
