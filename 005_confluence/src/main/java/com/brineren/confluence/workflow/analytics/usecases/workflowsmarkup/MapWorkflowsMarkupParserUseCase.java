/*
 * Summarises which features one workflow uses, working from the map decoded from its JSON. It
 * finds property names that differ from their defaults, trigger events, actions and conditions,
 * value references, state, transition, task and approval details, and parameter types. Each public
 * BiConsumer looks at one top-level entry and writes sets of names into a shared accumulator map
 * under fixed keys, so one accumulator can be filled by passing each entry through all of them.
 * Trigger and state entries go to private walkers, which gather sets locally and store each one
 * only when it is non-empty, through addIf.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup;

import com.atlassian.fugue.Pair;
import com.brineren.confluence.workflow.ValueReference;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.CustomParameters;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.FilterDefaults;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure.StateFilterDefaults;
import com.brineren.confluence.workflow.macros.actions.AvailableActions;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MapWorkflowsMarkupParserUseCase {
    private static final String TRIGGERS = "triggers";
    private static final String STATES = "states";
    private static final String READ_ACK = "readAck";
    private static final String TYPE = "type";
    private static final String EVENT = "event";
    private static final String ACTIONS = "actions";
    private static final String SUPPLIER = "supplier";
    private static final String CUSTOM_REFERENCE = "CustomReference";
    private static final String TRANSITIONS = "transitions";
    private static final String TASKS = "tasks";
    private static final String NAME = "name";
    private static final String APPROVALS = "approvals";
    private static final String CONDITIONS = "conditions";
    private static final String EVENTS = "events";
    private static final String ALL_CONDITIONS = "allConditions";
    private static final String VALUE_REFERENCES = "valueReferences";
    private static final String USES_SUPPLIER = "usesSupplier";
    private static final String CUSTOM_ACTION = "customAction";
    private static final String NAMED_TASKS = "namedTasks";
    private static final String STATE_PROPERTIES = "stateProperties";
    private static final String STATE_TRANSITIONS = "stateTransitions";
    private static final String APPROVAL_PROPERTIES = "approvalProperties";
    private static final String APPROVAL_CONDITIONS = "approvalConditions";
    private static final String PROPERTIES = "properties";
    private static final String PARAMETERS = "parameters";
    private static final String READ_ACK_PROPERTIES = "readAckProperties";
    /**
     * Value references sit between @ signs. The four alternatives are tried in order: a bare word,
     * a word followed by > and more text, word:word > word, and finally a word followed by any
     * text up to the next @.
     */
    protected static final String VALUE_REFERENCE_REGEXP = "(@\\w*@)|(@\\w* *?> ?.*@)|(@\\w*:\\w* *?> *?\\w*@)|(@\\w*.*?@)";
    /**
     * Matches the start of an action call such as {word-word-word: or {word-word, where the colon
     * is optional. The three-part form comes first so that a longer name is not cut short after
     * two parts.
     */
    protected static final String TRIGGER_ACTIONS_REGEXP = "(\\{\\w*-\\w*-\\w*:?)|(\\{\\w*-\\w*:?)";

    /**
     * Acts only on the triggers entry, whose value must be a list of maps. Other keys and a null
     * entry are ignored.
     */
    public final BiConsumer<Map.Entry<String,Object>, Map<String, Object>> parseTriggers = (keyValue, accumulatorMap) -> {
        if(keyValue != null && keyValue.getKey().equals(TRIGGERS)){
            processTriggers((List) keyValue.getValue(), accumulatorMap);
        }
    };

    /**
     * The readAck value must be a map. Nested map values are skipped, and a key is kept only when
     * FilterDefaults reports its value as not default. The set is stored only when non-empty, and
     * it replaces any earlier readAckProperties set.
     */
    public final BiConsumer<Map.Entry<String,Object>, Map<String, Object>> parseReadAck = (keyValue, accumulatorMap) -> {
        if(keyValue != null && keyValue.getKey().equals(READ_ACK)){
            Set<String> readAclProperties = ((Map<String, Object>) keyValue.getValue()).entrySet()
                    .stream()
                    .filter(readAckKeyValue -> !(readAckKeyValue.getValue() instanceof Map))
                    .filter(readAckKeyValue -> FilterDefaults.isNotDefaultValue(readAckKeyValue.getKey(), readAckKeyValue.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());

            if (!readAclProperties.isEmpty()) {
                accumulatorMap.put(READ_ACK_PROPERTIES, readAclProperties);
            }
        }
    };

    public final BiConsumer<Map.Entry<String,Object>, Map<String, Object>> parseStates = (keyValue, accumulatorMap) -> {
        if(keyValue != null && keyValue.getKey().equals(STATES)){
            processStates((List<Map>) keyValue.getValue(), accumulatorMap);
        }
    };

    /**
     * Runs on every top-level entry, not on one key. A key is added to the properties set when its
     * value is not a Map (lists included) or the key is readAck, and FilterDefaults says the value
     * is not default. blobTriggers is skipped whatever its value.
     */
    public final BiConsumer<Map.Entry<String,Object>, Map<String, Object>> parseProperties = (keyValue, accumulatorMap) -> {
        if(keyValue != null){
            Set<String> properties = (Set<String>) accumulatorMap.get(PROPERTIES);
            // The set is created on the first entry and read back from the accumulator on later
            // ones, so names gather across all entries of one workflow.
            if(properties == null){
                properties = new HashSet<>();
            }
            String currentKey = keyValue.getKey();

            if(!currentKey.equalsIgnoreCase("blobTriggers")){
                boolean isReadAcKey = currentKey.equalsIgnoreCase(READ_ACK);

                if ((isReadAcKey | !(keyValue.getValue() instanceof Map)) && FilterDefaults.isNotDefaultValue(currentKey, keyValue.getValue())) {
                    properties.add(currentKey);
                }
                // The set is stored only once it holds a name, so a workflow whose entries are all
                // defaults leaves no properties key.
                if (!properties.isEmpty()) {
                    accumulatorMap.put(PROPERTIES, properties);
                }
            }

        }
    };

    /**
     * Collects the type value of each parameter map in first-seen order. Maps without a type key
     * add nothing.
     */
    public final BiConsumer<Map.Entry<String,Object>, Map<String, Object>> parseParameters = (keyValue, accumulatorMap) -> {
        if(keyValue != null && keyValue.getKey().equals(PARAMETERS)){
            Set<Object> types = new LinkedHashSet<>();
            for (Map<String, Object> element : (List<Map<String, Object>>) keyValue.getValue()) {
                Set<Object> type  = element.entrySet().stream()
                        .filter(entry -> entry.getKey().equals(TYPE))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toSet());

                types.addAll(type);

            }

            if(!types.isEmpty())
                accumulatorMap.put(PARAMETERS, types);
        }
    };


    /**
     * Walks each trigger map and collects event names, condition types and, from the actions text,
     * action names and value references. Each set is stored only if non-empty.
     */
    private void processTriggers(List value, Map<String, Object> result) {
        Pair<Set<String>, String> valueReferencesPair = null;
        Set<Object> events = new HashSet<>(),
                allConditions = new HashSet<>();
        Set<String> allActions = new HashSet<>(),
                allValueReferences = new HashSet<>();

        Pattern pattern = Pattern.compile(TRIGGER_ACTIONS_REGEXP);

        for (Map<String, Object> element : (List<Map<String, Object>>) value) {
            for (Map.Entry<String, Object> map : element.entrySet()) {
                String currentKey = map.getKey();
                if (currentKey.equals(EVENT)) {
                    events.addAll(findKey(map, NAME));
                } else if (currentKey.equals(ACTIONS)) {
                    valueReferencesPair = processEventReferences((String) map.getValue());
                    allValueReferences.addAll(valueReferencesPair.left());
                    Matcher matcher = pattern.matcher((String) map.getValue());

                    while (matcher.find()) {
                        String match = matcher.group();
                        // For the match {send-mail: the colon is at index 10, so the name is the
                        // substring from 1 to 10, send-mail. A match with no colon runs to its
                        // end.
                        int finalIndex = match.indexOf(":");
                        if(finalIndex == -1) {
                            finalIndex = match.length();
                        }
                        String action = match.substring(match.indexOf("{") + 1,
                                finalIndex).trim();

                        // Names that AvailableActions knows count as themselves; every other name
                        // is counted once as customAction.
                        if(AvailableActions.isAction(action)) {
                            allActions.add(action);
                        } else {
                            allActions.add(CUSTOM_ACTION);
                        }

                        valueReferencesPair = processEventReferences((String) map.getValue());
                        allValueReferences.addAll(valueReferencesPair.left());
                    }

                } else if (currentKey.equals(CONDITIONS)) {
                    allConditions.addAll(findKey(map, TYPE));
                }
            }
        }
        addIf(events, map1 -> !(map1.isEmpty()), () -> result.put(EVENTS, events));
        addIf(allConditions, map1 -> !(map1.isEmpty()), () -> result.put(ALL_CONDITIONS, allConditions));
        addIf(allActions, map1 -> !(map1.isEmpty()), () -> result.put(ACTIONS, allActions));
        addIf(allValueReferences, map1 -> !(map1.isEmpty()), () -> result.put(VALUE_REFERENCES, allValueReferences));
        // valueReferencesPair holds the result of the last actions scan, and only its flag is
        // recorded here.
        if(valueReferencesPair!=null) {
            Set<String> supplierValue = (Set<String>) result.getOrDefault(USES_SUPPLIER, new HashSet<>());
            // When a set already exists and the new flag is true, earlier flags are dropped. So
            // {false} plus true gives {true}, while {true} plus false gives {true, false}.
            if(!supplierValue.isEmpty() && valueReferencesPair.right().equalsIgnoreCase("true")) {
                supplierValue.clear();
            }
            supplierValue.add(valueReferencesPair.right());
            result.put(USES_SUPPLIER, supplierValue);
        }
    }

    /**
     * Finds each @...@ span in the action text, strips the outer @ signs and resolves the parts.
     * Returns the references found, plus the string true when any match held a colon (marking a
     * supplier reference), else false.
     */
    private Pair<Set<String>, String> processEventReferences(String action) {
        Set<String> valueReferences = new HashSet<>();
        Set<String> referenceTypes = new HashSet<>();
        Pattern pattern = Pattern.compile(VALUE_REFERENCE_REGEXP);
        Matcher matcher = pattern.matcher(action);

        while (matcher.find()) {
            String match = matcher.group();
            // Takes the text between the first and the last @ of the match. For @user > name@ that
            // is user > name.
            String valueRef = match.substring(match.indexOf("@", 0) + 1, match.lastIndexOf("@"));
            if (match.contains(":")) {
                referenceTypes.add(SUPPLIER);
                valueReferences.addAll(parseValueReferences(valueRef));
            } else if (match.contains(">")) {
                valueReferences.addAll(parseValueReferences(valueRef));
            } else {
                String trimmedVr = valueRef.trim();
                valueReferences.addAll(parseValueReferences(trimmedVr));
            }
        }

        return new Pair<>(valueReferences, String.valueOf(referenceTypes.size() > 0));
    }

    /**
     * Splits a reference on > and trims each part. Parts that ValueReference recognises are kept
     * by name. Other parts become CustomReference unless CustomParameters flags them as coming
     * from a sample workflow, in which case they are dropped. For user > price, with only user
     * known, the result is user and CustomReference.
     */
    private Set<String> parseValueReferences(String valueRef) {
        Set<String> valueReferences = new LinkedHashSet<>();
        String[] split = valueRef.split(">");

        for (String s : split) {
            String trimmedValueReference = s.trim();
            if(ValueReference.isValueReference(trimmedValueReference)) {
                valueReferences.add(trimmedValueReference);
            } else if(!CustomParameters.isCustomParameterFromSampleWorkflow(trimmedValueReference)){
                valueReferences.add(CUSTOM_REFERENCE);
            }
        }

        return valueReferences;
    }

    /**
     * Each state map is walked entry by entry. Map or list values are sorted by key into
     * transitions, tasks and approvals; any other map or list key goes into stateProperties
     * without a default check. Scalar values add their key only when StateFilterDefaults says the
     * value is not default. tasks and approvals must hold lists of maps, as they are cast without
     * a check.
     */
    private void processStates(List<Map> value, Map<String, Object> result) {
        Set<Object> properties = new HashSet<>();
        Set<Object> allTransitions = new HashSet<>();
        Set<Object> allApprovalProperties = new HashSet<>();
        Set<Object> allApprovalConditions = new HashSet<>();
        Set<Object> namedTasks = new HashSet<>();

        for (Map<String, Object> element : value) {
            for (Map.Entry<String, Object> entry : element.entrySet()) {
                if (entry.getValue() instanceof Map || entry.getValue() instanceof List) {
                    if (entry.getKey().equals(TRANSITIONS)) {
                        // Only the keys of the transitions are kept: of one map, or of each map of the list.
                        List<Map> currentTransitions = entry.getValue() instanceof Map ? List.of((Map) entry.getValue()) : (List<Map>) entry.getValue();
                        currentTransitions.forEach(transition -> allTransitions.addAll(transition.keySet()));
                    } else if (entry.getKey().equals(TASKS))  {
                        Set<String> tasksProperties = ((List<Map<String, Object>>) entry.getValue())
                                .stream()
                                .map(Map::keySet)
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet());
                        namedTasks.addAll(tasksProperties);
                    } else if (entry.getKey().equals(APPROVALS)) {
                        // Condition types from every approval go into one set. Other approval keys
                        // are counted only when their value is not default.
                        for (Map approval : (List<Map>) entry.getValue()) {
                            for (Map.Entry<String, Object> approvalEntry : (Set<Map.Entry<String, Object>>)approval.entrySet()) {
                                if (approvalEntry.getKey().equals(CONDITIONS)) {
                                    allApprovalConditions.addAll(findKey(approvalEntry, TYPE));
                                } else if (FilterDefaults.isNotDefaultValue(approvalEntry.getKey(), approvalEntry.getValue())) {
                                    allApprovalProperties.add(approvalEntry.getKey());
                                }
                            }
                        }
                    } else {
                        properties.add(entry.getKey());
                    }
                } else {
                    if(StateFilterDefaults.isNotDefaultValue(entry.getKey(), entry.getValue())) {
                        properties.add(entry.getKey());
                    }
                }
            }
        }

        addIf(properties, map -> !(map.isEmpty()), () -> result.put(STATE_PROPERTIES, properties));
        addIf(allTransitions, map -> !(map.isEmpty()), () -> result.put(STATE_TRANSITIONS, allTransitions));
        addIf(allApprovalProperties, map -> !(map.isEmpty()), () -> result.put(APPROVAL_PROPERTIES, allApprovalProperties));
        addIf(allApprovalConditions, map -> !(map.isEmpty()), () -> result.put(APPROVAL_CONDITIONS, allApprovalConditions));
        addIf(namedTasks, map -> !(map.isEmpty()), () -> result.put(NAMED_TASKS, namedTasks));
    }

    /**
     * Reads filterKey from an entry whose value is a map or a list of maps; anything that is not a
     * Map is cast as a list. A map yields at most one value. In a list, each map adds the value of
     * its first matching entry, and equal values collapse, so two conditions of type x give just
     * x.
     */
    private Set<String> findKey(Map.Entry<String, Object> stringStringEntry, final String filterKey) {
        HashSet<String> result = new HashSet<>();
        if (stringStringEntry.getValue() instanceof Map) {
            return ((Map<String, String>) stringStringEntry.getValue())
                    .entrySet()
                    .stream()
                    .filter(conditionEntry -> conditionEntry.getKey().equals(filterKey))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toSet());
        }
        for(Map<String, String> conditions: (List<Map<String,String>>) stringStringEntry.getValue()) {
            conditions
                    .entrySet()
                    .stream()
                    .filter(conditionEntry -> conditionEntry.getKey().equals(filterKey))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .ifPresent(result::add);
        }
        return result;
    }

    /**
     * Runs action only when condition holds and value is not null. Predicate.and tests condition
     * first, so condition must accept null if a null value can reach it.
     */
    public static <V> void addIf(V value, Predicate<V> condition, Runnable action) {
        if (condition.and(Objects::nonNull).test(value)) {
            action.run();
        }
    }
}
