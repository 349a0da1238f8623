/*
 * Combines analytics maps key by key and parses JSON text for the analytics use cases.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class WorkflowsMergeUseCase {
    private final ObjectMapper objectMapper;

    public WorkflowsMergeUseCase(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Folds mainMap into newMap and returns newMap, which is changed in place. Keys found only in
     * mainMap are copied over, and a null value in mainMap makes Map.merge throw. Nested maps
     * merge recursively with the arguments swapped, so there the nested map taken from newMap is
     * the one changed and returned.
     */
    public Map<String, Object> merge (final Map<String, Object> mainMap, final Map<String, Object> newMap) {
        mainMap.forEach((key, value) -> newMap
                .merge(key, value, (o1, o2) -> {
                    // Map.merge passes newMap's value as o1 and mainMap's as o2, so o1's type
                    // picks the rule and o2 must match it. Lists join in that order without
                    // duplicates: [x,y] and [y,z] give [x,y,z]. Strings a and b give a,b. Booleans
                    // true and false give [true,false]. Sets unite, integers 2 and 3 give 5, and
                    // any other type keeps o1.
                    if (o1 instanceof List) {
                        List<Object> objects = new ArrayList<>();
                        objects.addAll((List<Object>)o1);
                        objects.addAll((List<Object>)o2);
                        return new ArrayList<>(new LinkedHashSet<>(objects));
                    } else if (o1 instanceof String) {
                        return ((String)o1).concat(",").concat((String)o2);
                    } else if (o1 instanceof Map) {
                        return merge((Map<String, Object>) o1, (Map<String, Object>) o2);
                    } else if (o1 instanceof Boolean) {
                        List<Object> objects = new ArrayList<>();
                        objects.add(String.valueOf(o1));
                        objects.add(String.valueOf(o2));
                        return objects;
                    } else if (o1 instanceof Set) {
                        Set<Object> objects = new HashSet<>();
                        objects.addAll((Set<Object>)o1);
                        objects.addAll((Set<Object>)o2);
                        return objects;
                    } else if(o1 instanceof Integer) {
                        return (Integer)o1 + (Integer)o2;
                    } else return o1;
                }));
        return newMap;
    }

    /**
     * Returns empty instead of throwing when reading fails, leaving the caller to decide how to
     * handle bad text.
     */
    public Optional<JsonNode> toJsonNode(String value)  {
        try {
            return Optional.of(objectMapper.readTree(value));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
