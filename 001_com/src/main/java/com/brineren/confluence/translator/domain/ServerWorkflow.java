/*
 * Converts a server workflow, held as a nested key/value map, into a cloud workflow map and
 * collects everything that could not be carried over. toCloud is the single entry point. It first
 * scans the root keys and the blobTriggers markup for unsupported items. It then builds the cloud
 * name, labels, parameters, states and triggers in that order, because triggers are checked
 * against the converted state names. The helpers share mutable sets passed in by toCloud, and each
 * adds what it could not convert. At the end, each non-empty set is attached to the
 * CloudTranslation as an error category, with keys renamed to their markup-style names.
 */
package com.brineren.confluence.translator.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;

import static java.util.Collections.singletonMap;
import static java.util.Map.entry;

/**
 * Built through the Lombok builder with the raw workflow map. The map must hold lists of maps
 * under states, parameters and triggers, and a String under blobTriggers.
 */
@Builder
public class ServerWorkflow {
    private static final String STATE = "state";
    private static final String CONTENT = "content";
    private static final String APPROVAL = "approval";
    private static final String STATES = "states";
    private static final String UNSUPPORTED_ELEMENTS = "unsupportedElements";
    private static final String UNSUPPORTED_PARAMETERS = "unsupportedParameters";
    private static final String UNSUPPORTED_TRIGGERS = "unsupportedTriggers";
    private static final String UNSUPPORTED_STATES = "unsupportedStates";
    private static final String CONTENT_TYPES = "contentTypes";
    private static final String DISPLAY_PROGRESS_TRACKER = "displayProgressTracker";
    private static final String ID = "id";
    private static final String CUSTOM = "custom";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String COLOUR = "colour";
    private static final String FINAL = "final";
    private static final String DUE_DATE = "dueDate";
    private static final String TRANSITIONS = "transitions";
    private static final String APPROVALS = "approvals";
    private static final String SUBMIT = "submit";
    private static final String SELECT = "select";
    private static final String WORKFLOW = "workflow";
    private static final String LABEL = "label";
    private static final String LABELS = "labels";
    private static final String STICKY_LABELS = "stickyLabels";
    private static final String TRIGGERS = "triggers";
    private static final String NAMES = "stateNames";
    private static final String INVERT_LABELS = "invertLabels";
    private static final String EXCLUDED_LABELS = "excludedLabels";
    private static final String INITIAL = "initial";
    private static final String FIRSTLOOP = "first-loop";
    private static final String WORKFLOW_PARAMETER = "workflowparameter";
    private static final String PARAMETERS = "parameters";
    private static final String EDITABLE = "editable";
    private static final String TYPE = "type";
    private static final String LIST = "list";
    private static final String OPTIONS = "options";
    private static final String VALUE = "value";
    private static final String DEFAULT_VALUE = "defaultValue";
    private static final String SCOPE = "scope";
    private static final String SCOPE_VALUE_WORKFLOW = "workflow";
    private static final String SCOPE_VALUE_PAGE = "page";
    private static final String APPROVE_LABEL = "approveLabel";
    private static final String REJECT_LABEL = "rejectLabel";
    private static final String MINIMUM = "minimum";
    private static final String CREDENTIALS = "credentials";
    private static final String ASSIGNABLE = "assignable";
    private static final String USERS = "users";
    private static final String GROUPS = "groups";
    private static final String SELECTED_APPROVER = "selectedApprover";
    private static final String SELECTED_APPROVERS = "selectedApprovers";
    private static final String USER_PASSWORD = "user+password";
    private static final String PREASSIGNED_USERS = "preassignedUsers";
    private static final String ITEMS = "items";
    private static final String PREASSIGNED_GROUPS = "preassignedGroups";
    private static final String CONDITIONS = "conditions";
    private static final String REMEMBER_ASSIGNEES = "rememberAssignees";
    private static final String PAGE_APPROVAL_ASSIGNED = "pageapprovalassigned";
    private static final String STATE_CHANGED = "statechanged";
    private static final String APPROVAL_UNASSIGNED = "approvalunassigned";
    private static final String PAGE_APPROVED = "pageapproved";
    private static final String STATE_EXPIRED = "stateexpired";
    private static final String PAGE_REJECTED = "pagerejected";
    private static final String PAGE_UPDATED = "pageupdated";
    private static final String PAGE_CREATED = "pagecreated";
    private static final String SET_STATE = "set-state";
    private static final String PUBLISH_PAGE = "publish-page";
    private static final String APPROVE_PAGE = "approve-page";
    private static final String REJECT_PAGE = "reject-page";
    private static final String SET_STATE_EXPIRY = "set-state-expiry";
    private static final String SET_MESSAGE = "set-message";
    private static final String SEND_EMAIL = "send-email";
    private static final String REMOVE_RESTRICTIONS = "remove-restriction";
    private static final String SET_LABEL = "set-label";
    private static final String REMOVE_LABEL = "remove-label";
    private static final String ADD_RESTRICTION = "add-restriction";
    private static final String SET_RESTRICTION = "set-restrictions";
    private static final String SET_METADATA = "set-metadata";
    private static final String INCREMENT_METADATA = "increment-metadata";

    /**
     * These root keys are neither converted nor reported as unsupported elements. blobTriggers is
     * still read separately by getUnsupportedTriggers.
     */
    private static final Set<String> ROOT_ELEMENTS_TO_BE_IGNORED = new HashSet<>(Arrays.asList("active", "blobTriggers", "key")); // not relevant

    /**
     * These approval keys are left out of the unsupported-approval report. The types inside
     * conditions are still reported by getCloudApprovals.
     */
    private static final Set<String> APPROVAL_PARAMETERS_TO_BE_IGNORED = new HashSet<>(Arrays.asList("visibleContentTypes", "conditions")); // not relevant

    /**
     * These keys are reported by getUnsupportedParameters under the workflow entry, and are
     * excluded from the root element report so they are not listed twice.
     */
    private static final Set<String> WORKFLOW_UNSUPPORTED_PARAMETERS = new HashSet<>(Arrays.asList("adminUsers", "updateStatus", "hasLabel")); // unsupported

    /**
     * These keys are only reported under conditions: contentTypes when its list does not have
     * exactly two entries, and displayProgressTracker when it is absent.
     */
    private static final Set<String> WORKFLOW_UNSUPPORTED_SPECIAL_PARAMETERS = new HashSet<>(Arrays.asList("contentTypes", "displayProgressTracker")); // special supported situation

    /**
     * Root keys that toCloud converts directly. Any root key outside this and the three sets above
     * is reported as an unsupported element.
     */
    private static final Set<String> ROOT_SUPPORTED_ELEMENTS = new HashSet<>(Arrays.asList(NAME, DESCRIPTION,
            LABELS, INVERT_LABELS, STICKY_LABELS, STATES, PARAMETERS, TRIGGERS));

    /**
     * State keys that getCloudStates understands. Any other key found on a state is reported under
     * the state entry of the unsupported parameters.
     */
    private static final Set<String> STATE_SUPPORTED_PARAMETERS = new HashSet<>(Arrays.asList(NAME, DESCRIPTION,
            COLOUR, FINAL, DUE_DATE, TRANSITIONS, APPROVALS));

    /**
     * Approval keys accepted without report. The users, groups and selected-approver keys are not
     * copied as they are; addPreassignedUsers and addPreassignedGroups fold them into the
     * preassigned lists.
     */
    private static final Set<String> APPROVAL_SUPPORTED_PARAMETERS = new HashSet<>(Arrays.asList(NAME, APPROVE_LABEL,
            REJECT_LABEL, MINIMUM, CREDENTIALS, ASSIGNABLE, USERS, GROUPS, SELECTED_APPROVER, SELECTED_APPROVERS,
            PREASSIGNED_USERS, PREASSIGNED_GROUPS, REMEMBER_ASSIGNEES));

    /**
     * Markup event names accepted in the blobTriggers text. Any other name after trigger: is
     * reported as an unsupported event.
     */
    private static final Set<String> TRIGGER_SUPPORTED_EVENTS = new HashSet<>(
            Arrays.asList(PAGE_APPROVAL_ASSIGNED, STATE_CHANGED, APPROVAL_UNASSIGNED, PAGE_APPROVED, STATE_EXPIRED,
                    PAGE_REJECTED, PAGE_UPDATED, PAGE_CREATED));

    /**
     * Condition keys accepted inside a blobTriggers trigger tag. Any other key=value pair is
     * reported as an unsupported condition.
     */
    private static final Set<String> TRIGGER_SUPPORTED_CONDITIONS = new HashSet<>(Arrays.asList(STATE, INITIAL));

    /**
     * Macro names that can become cloud actions. parseTriggerMacro uses this set to split macros
     * into converted ones and ones reported under macros.
     */
    private static final Set<String> TRIGGER_SUPPORTED_MACROS = new HashSet<>(Arrays.asList(
            SET_STATE, PUBLISH_PAGE, APPROVE_PAGE, REJECT_PAGE, SET_STATE_EXPIRY, SET_MESSAGE, SEND_EMAIL,
            REMOVE_RESTRICTIONS, SET_LABEL, REMOVE_LABEL, ADD_RESTRICTION, SET_RESTRICTION, SET_METADATA,
            INCREMENT_METADATA
    ));

    /**
     * Server macro name mapped to its cloud action name. For example, set-state becomes
     * change-state, the action name that getCloudTriggers later filters on.
     */
    static final Map<String, String> CLOUD_TRIGGER_SUPPORTED_ACTIONS = Map.ofEntries(
            entry(SET_STATE, "change-state"),
            entry(PUBLISH_PAGE, PUBLISH_PAGE),
            entry(APPROVE_PAGE, "approve"),
            entry(REJECT_PAGE, "reject"),
            entry(SET_STATE_EXPIRY, "set-expiration"),
            entry(SET_MESSAGE, SET_MESSAGE),
            entry(SEND_EMAIL, "send-email"),
            entry(REMOVE_RESTRICTIONS, "remove-restrictions"),
            entry(SET_LABEL, "add-labels"),
            entry(REMOVE_LABEL, "remove-labels"),
            entry(ADD_RESTRICTION, "add-restrictions"),
            entry(SET_RESTRICTION, SET_RESTRICTION),
            entry(SET_METADATA, SET_METADATA),
            entry(INCREMENT_METADATA, INCREMENT_METADATA)
    );

    /**
     * Event name from a trigger map mapped to a cloud event. A trigger whose event name is not a
     * key here is dropped. page-created becomes a state change, limited by conditions to the first
     * state on its first loop.
     */
    private static final Map<String, String> CLOUD_TRIGGER_SUPPORTED_EVENTS = Map.ofEntries(
            entry("approval-assigned", "on-assign"),
            entry("state-changed", "on-change-state"),
            entry("approval-unassigned", "on-unassign"),
            entry("approval-approved", "on-approve"),
            entry("state-expired", "on-expire"),
            entry("approval-rejected", "on-reject"),
            entry("page-update", "on-page-updated"),
            entry("page-created", "on-change-state") // remapped with the initial condition
    );

    /**
     * Maps camelCase keys to the markup-style names used in error reports. For example,
     * contentTypes is reported as content, and adminUsers as adminusers.
     */
    private static final Map<String, String> UNSUPPORTED_KEYS_DICTIONARY = Map.ofEntries(
            entry("pageFooter", "pagefooter"),
            entry("instructions", "workflow-instructions"),
            entry("readAck", "read-ack"),
            entry("triggers", "trigger"),
            entry("changeDueDate", "changeduedate"),
            entry("hideFromPath", "hidefrompath"),
            entry(CONTENT_TYPES, "content"),
            entry("hideSelection", "hideselection"),
            entry(DISPLAY_PROGRESS_TRACKER, "progresstracker"),
            entry("versionsCompleted", "versionscompleted"),
            entry("pageHeader", "pageheader"),
            entry("hasLabel", "haslabel"),
            entry("tasks", "task"),
            entry("adminUsers", "adminusers"),
            entry("updateStatus", "updatestatus"),
            entry("allowedAssignGroups", "allowedassigngroups"),
            entry("allowedAssignUsers", "allowedassignusers")
    );

    /**
     * The parsed server workflow. It is read by every conversion step and never modified.
     */
    private final Map<String, Object> workflow;

    /**
     * Produces the cloud workflow plus error categories. The order matters: getCloudStates adds
     * state and approval entries into unsupportedParameters, so it must run before that set is
     * checked below. The triggers need the state names computed from the converted states.
     */
    public CloudTranslation toCloud() {
        final Set<Object> unsupportedParameters = getUnsupportedParameters();
        final Set<Object> rootUnsupportedElements = getRootUnsupportedElements();
        final Set<Object> unsupportedTriggers = getUnsupportedTriggers();
        // These sets are filled during getCloudTriggers and are only read after it returns.
        final Set<Object> unsupportedTriggerMacros = ConcurrentHashMap.newKeySet();
        Set<Object> unsupportedMacroParameters = ConcurrentHashMap.newKeySet();
        final Set<Object> unsupportedStates = ConcurrentHashMap.newKeySet();
        // LinkedHashMap keeps the output keys in insertion order: id, name, description, labels,
        // parameters, states, triggers.
        final Map<String, Object> cloudWorkflow = new LinkedHashMap<>();
        cloudWorkflow.put(ID, CUSTOM);
        addName(workflow, cloudWorkflow);
        addDescription(workflow, cloudWorkflow);
        addLabels(workflow, cloudWorkflow);
        addStickyLabels(workflow, cloudWorkflow);
        addInvertLabel(workflow, cloudWorkflow);
        cloudWorkflow.put(PARAMETERS, getCloudParameters(unsupportedParameters));
        // Besides returning the states, this call appends state-level and approval-level
        // unsupported keys to unsupportedParameters. With no states it returns one placeholder
        // state.
        final List<Map<String, Object>> cloudStates = getCloudStates(unsupportedParameters);
        // States without a name are skipped. This list is what trigger conditions and change-state
        // actions are validated against.
        final List<String> stateNames = cloudStates.stream().
                map(stateMap -> (String) stateMap.get(NAME))
                .filter(Objects::nonNull).toList();
        cloudWorkflow.put(STATES,cloudStates);
        // The last three arguments are out-parameters. Unknown macro names, unsupported macro
        // parameters and unknown state names referenced by triggers are added to them.
        final List<Map<String, Object>> cloudTriggers = getCloudTriggers(stateNames, unsupportedTriggerMacros, unsupportedMacroParameters, unsupportedStates);
        if (!cloudTriggers.isEmpty()) {
            cloudWorkflow.put(TRIGGERS, cloudTriggers);
        }

        // addErrors is called below only for categories that are non-empty.
        final CloudTranslation cloudTranslation = CloudTranslation.builder().workflow(cloudWorkflow).messages(new HashMap<>()).build();

        if (!rootUnsupportedElements.isEmpty()) {
            // Root element names are renamed to markup style just before being reported, for
            // example pageHeader becomes pageheader.
            convertKeysToMarkupStyle(rootUnsupportedElements);
            cloudTranslation.addErrors(UNSUPPORTED_ELEMENTS, rootUnsupportedElements);

        }
        if (!unsupportedParameters.isEmpty()) {
            cloudTranslation.addErrors(UNSUPPORTED_PARAMETERS, unsupportedParameters);
        }
        // Unknown macros join the event and condition problems found in the blob markup, so all
        // trigger issues are reported under one key.
        if (!unsupportedTriggerMacros.isEmpty()) {
            unsupportedTriggers.add(singletonMap("macros", unsupportedTriggerMacros));
        }
        // Each converted action contributes a parameter map. Empty maps mean the action had
        // nothing unsupported, so they are dropped before deciding whether to report.
        unsupportedMacroParameters.removeIf(map -> map instanceof Map && ((Map<?, ?>) map).isEmpty());
        if (!unsupportedMacroParameters.isEmpty()) {
            // The many per-action maps are merged into one map keyed by the same keys, with
            // duplicate values removed.
            unsupportedMacroParameters = filterMacroParameters(unsupportedMacroParameters);
            unsupportedTriggers.add(singletonMap("macroParameters", unsupportedMacroParameters));
        }
        if (!unsupportedTriggers.isEmpty()) {
            cloudTranslation.addErrors(UNSUPPORTED_TRIGGERS,unsupportedTriggers);
        }
        if (!unsupportedStates.isEmpty()) {
            cloudTranslation.addErrors(UNSUPPORTED_STATES,unsupportedStates);
        }
        return cloudTranslation;
    }

    /**
     * Keeps only LinkedHashMap entries and merges them by key. The result is a set holding exactly
     * one map, which is empty when no entry was a LinkedHashMap.
     */
    private Set<Object> filterMacroParameters(Set<Object> unsupportedMacroParameters) {
        return unsupportedMacroParameters.stream()
                .filter(LinkedHashMap.class::isInstance)
                .map(obj -> (LinkedHashMap<String, List<String>>) obj)  // Cast to Map<String, List<String>>
                .flatMap(map -> map.entrySet().stream())                 // Stream the entries
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(
                                Map.Entry::getKey,
                                entry -> entry.getValue(),
                                (list1, list2) -> {
                                    // When two maps share a key, the first list is extended in
                                    // place and then deduplicated. For example, [a, b] and [b, c]
                                    // become [a, b, c].
                                    list1.addAll(list2);
                                    return list1.stream().distinct().collect(Collectors.toList());
                                },
                                LinkedHashMap::new
                        ),
                        mergedMap -> {
                            // Wrap the final map in a HashSet
                            Set<Object> newSet = new HashSet<>();
                            newSet.add(mergedMap);
                            return newSet;
                        }
                ));
    }



    /**
     * Builds one cloud parameter per server parameter. The parallel stream is collected with
     * toList, so the input order is kept. A workflow without parameters gets an empty list.
     */
    private List<Map<String, Object>> getCloudParameters(Set<Object> unsupportedParameters) {
        Collection<?> parameters = (Collection) workflow.get(PARAMETERS);
        if (parameters == null){
            return Collections.emptyList();
        }
        return parameters.parallelStream().map(e -> (Map<String, Object>) e)
                .map(parameter -> {
                    final Map<String, Object> cloudParameter = new HashMap<>();
                    addName(parameter, cloudParameter);
                    addDescription(parameter, cloudParameter);

                    // A server options type becomes list, and any other type is copied unchanged.
                    // The options text itself is copied separately below.
                    final String type = (String) parameter.get(TYPE);
                    if (null != type) {
                        cloudParameter.put(TYPE, OPTIONS.equals(type) ? LIST : type);
                    }

                    // The parameter name is reused as its display label.
                    cloudParameter.put(LABEL, parameter.get(NAME));

                    final String value = (String) parameter.get(VALUE);
                    if (null != value) {
                        cloudParameter.put(DEFAULT_VALUE, value);
                    }

                    final String options = (String) parameter.get(OPTIONS);
                    if (null != options) {
                        cloudParameter.put(OPTIONS, options);
                    }

                    // Only an explicit true makes the parameter page-scoped. A missing or false
                    // editable flag gives workflow scope.
                    final Boolean editable = (Boolean) parameter.get(EDITABLE);
                    if (null != editable && editable) {
                        cloudParameter.put(SCOPE, SCOPE_VALUE_PAGE);
                    } else {
                        cloudParameter.put(SCOPE, SCOPE_VALUE_WORKFLOW);
                    }
                    return cloudParameter;
                }).collect(Collectors.toList());
    }

    /**
     * Converts each trigger map into a cloud trigger holding an event, optional conditions and
     * actions. Triggers whose event name has no cloud mapping are dropped. Unknown states, unknown
     * macros and unsupported macro parameters are recorded in the sets passed in.
     */
    private List<Map<String, Object>> getCloudTriggers(List<String> stateNames, Set<Object> unsupportedTriggerMacros, Set<Object> unsupportedMacroParameters, Set<Object> unsupportedStates) {
        Collection<?> triggers = (Collection) workflow.get(TRIGGERS);
        if (triggers == null)
        {
            return new ArrayList<>();
        }
        return triggers.stream().map(e -> (Map<?, ?>) e)
                .map(trigger -> {
                    final Object actionsObj = trigger.get("actions");
                    // Null actions become an empty string, so the macro parsers always receive
                    // text. An empty string yields no actions.
                    final String actions = actionsObj == null ? "" : actionsObj.toString();

                    final Map<String, Object> cloudTrigger = Collections.synchronizedMap(new LinkedHashMap<>());
                    final Map<String, Object> event = (Map<String, Object>) trigger.get("event");
                    // At most one key can equal the event name, so the body runs once or not at
                    // all. When it does not run, cloudTrigger stays empty and the trigger is
                    // removed at the end.
                    CLOUD_TRIGGER_SUPPORTED_EVENTS.keySet().forEach(e -> {
                        final String name = event.get(NAME).toString();
                        final String type = event.get(TYPE).toString();
                        if(name.equals(e)) {
                            cloudTrigger.put("event", CLOUD_TRIGGER_SUPPORTED_EVENTS.get(e));
                            final List<Map<String, Object>> conditions = (List<Map<String, Object>>) trigger.get(CONDITIONS);
                            final List<Map<String, Object>> cloudConditions = new ArrayList<>();
                            if(name.equals("page-created") && type.equals(CONTENT)) {
                                // A page-created event on content becomes a state change limited
                                // to the first converted state on its first loop. With states
                                // Draft and Review, the result is [{state: Draft}, {first-loop:
                                // true}].
                                cloudConditions.add(singletonMap(STATE, stateNames.get(0)));
                                cloudConditions.add(singletonMap(FIRSTLOOP, true));
                            }
                            else if(type.equals(STATE)) {
                                // With state names [Draft, Review], an event state of Review gives
                                // {state: Review}. An event state of Archived is recorded as
                                // unsupported, and no state condition is added.
                                if(stateNames.contains(event.get(STATE).toString())) {
                                    cloudConditions.add(singletonMap(STATE, event.get(STATE).toString()));
                                }
                                else
                                {
                                    unsupportedStates.add(event.get(STATE).toString());
                                }
                                // An initial flag on a state event restricts the trigger to the
                                // first loop. A missing flag counts as false.
                                if((boolean)event.getOrDefault(INITIAL, false))
                                {
                                    cloudConditions.add(singletonMap(FIRSTLOOP, true));
                                }
                            } else if (conditions != null) {
                                for (Map<String, Object> condition : conditions) {
                                    // Only one state condition is kept: the first state-type
                                    // condition whose value is a known state. Unknown values seen
                                    // before it are recorded as unsupported. Once one is accepted,
                                    // later conditions are skipped without being recorded, and
                                    // non-state conditions are always skipped.
                                    if (cloudConditions.isEmpty() && condition.get(TYPE).equals(STATE)) {
                                        if(stateNames.contains(condition.get(VALUE).toString())) {
                                            Map<String, Object> cloudCondition = new HashMap<>();
                                            cloudCondition.put(condition.get(TYPE).toString(), condition.get(VALUE).toString());
                                            cloudConditions.add(cloudCondition);
                                        }
                                        else
                                        {
                                            unsupportedStates.add(condition.get(VALUE).toString());
                                        }
                                    }
                                }
                            }
                            if (!cloudConditions.isEmpty()) {
                                cloudTrigger.put(CONDITIONS, cloudConditions);
                            }
                            // The same actions text is parsed three times: once into cloud
                            // actions, once into their unsupported parameters, and once for macro
                            // names that are not supported at all.
                            final List<Map<String, Object>> cloudActions = getCloudTriggerActions(actions);
                            // A change-state action whose target state is missing or not among the
                            // converted states is removed. A named but unknown target is also
                            // recorded in unsupportedStates.
                            cloudActions.removeIf(map -> {
                                if ("change-state".equals(map.get("action"))) {
                                    String stateValue = Objects.toString(map.get(STATE), null);
                                    if (stateValue == null || !stateNames.contains(stateValue)) {
                                        if (stateValue!= null) {
                                            unsupportedStates.add(stateValue);
                                        }
                                        return true;
                                    }
                                }
                                return false;
                            });
                            cloudTrigger.put("actions", cloudActions);
                            unsupportedMacroParameters.addAll(getActionsUnsupportedParameters(actions));
                            unsupportedTriggerMacros.addAll(getUnsupportedTriggerMacros(actions));
                        }
                    });
                    // Null marks a trigger whose event had no cloud mapping. The filter below
                    // removes it.
                    return cloudTrigger.isEmpty() ? null : cloudTrigger;
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Scans the raw blobTriggers markup, not the triggers list, for event names and condition keys
     * outside the supported sets. Each group is wrapped as an events or conditions entry and
     * renamed to markup style.
     */
    private HashSet<Object> getUnsupportedTriggers() {
        HashSet<Object> unsupportedTriggers = new HashSet<>();
        final Set<Object> triggersUnsupportedEvents = Collections.synchronizedSet(new HashSet<>());
        final Set<Object> triggersUnsupportedConditions = Collections.synchronizedSet(new HashSet<>());
        String markupTriggers = (String) workflow.get("blobTriggers");
        if (markupTriggers != null) {
            // Captures the text between trigger: and the next pipe. For example,
            // {trigger:pagecreated|state=Draft} yields pagecreated. A trigger tag with no pipe
            // after the event is not matched.
            String triggerEvents = "trigger:([^|}]+)\\|";
            Pattern eventPattern = Pattern.compile(triggerEvents);
            Matcher eventMatcher = eventPattern.matcher(markupTriggers);

            while (eventMatcher.find()) {
                if (eventMatcher.group(1) != null)
                {
                    if (!TRIGGER_SUPPORTED_EVENTS.contains(eventMatcher.group(1))) {
                            triggersUnsupportedEvents.add(eventMatcher.group(1));
                    }
                }
            }
            // Captures each key that directly follows a pipe inside a {trigger tag and precedes an
            // equals sign. For example, {trigger:statechanged|state=Review|partial=true} yields
            // state and partial, and only partial is reported.
            String triggerConditions = "(?<=\\{trigger[^}]*\\|)([^|=]+)(?==)";
            Pattern conditionPattern = Pattern.compile(triggerConditions);
            Matcher conditionMatcher = conditionPattern.matcher(markupTriggers);
            while (conditionMatcher.find()) {
                if (conditionMatcher.group(1) != null)
                {
                    if (!TRIGGER_SUPPORTED_CONDITIONS.contains(conditionMatcher.group(1))) {
                        triggersUnsupportedConditions.add(conditionMatcher.group(1));
                    }
                }
            }
        }
        if (!triggersUnsupportedEvents.isEmpty()) {
            convertKeysToMarkupStyle(triggersUnsupportedEvents);
            unsupportedTriggers.add(singletonMap("events", triggersUnsupportedEvents));
        }
        if (!triggersUnsupportedConditions.isEmpty()) {
           convertKeysToMarkupStyle(triggersUnsupportedConditions);
            unsupportedTriggers.add(singletonMap("conditions", triggersUnsupportedConditions));
        }
        return unsupportedTriggers;
    }

    /**
     * Supported macros are mapped to cloud action maps.
     */
    private List<Map<String, Object>> getCloudTriggerActions(String macros) {
        return parseTriggerMacroOrParams(macros, true);
    }

    /**
     * Runs the same ActionMapper methods with the flag set to false, so each supported macro
     * yields the map of parameters it cannot carry over.
     */
    private List<Map<String, Object>> getActionsUnsupportedParameters(String macros) {
        return parseTriggerMacroOrParams(macros, false);
    }

    /**
     * Only supported macros are passed on. The flag decides whether each ActionMapper method
     * returns the action or its unsupported parameters. Null input gives an empty list.
     */
    private List<Map<String, Object>> parseTriggerMacroOrParams(String macros, boolean isParsingMacro) {
        if (macros == null) {
            return new ArrayList<>();
        }
        // Filtered to supported names, so getAction below finds a case for every macro that
        // reaches it.
        List<TriggerMacro> supportedMacros = parseTriggerMacro(macros, true);
        return supportedMacros.stream()
                .map(macro -> getAction(macro, isParsingMacro))
                .collect(Collectors.toList());
    }

    /**
     * Returns the distinct names of macros outside the supported set. Parameters and body are
     * parsed but not used here.
     */
    private Set<Object> getUnsupportedTriggerMacros(String macros) {
        List<TriggerMacro> supportedMacros = parseTriggerMacro(macros, false);
        return supportedMacros.stream()
                .map(TriggerMacro::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Splits the actions text into macros and keeps either the supported ones (isSupported true)
     * or only the unsupported ones (false). Both branches extract parameters and body the same
     * way.
     */
    private List<TriggerMacro> parseTriggerMacro(String macros, boolean isSupported) {
        // The first alternative matches a body macro, an opening tag and a body up to a closing
        // tag of the same name, as in {send-email:to=x}Hello{send-email}. The second matches a
        // single tag such as {set-state:Review}. DOTALL lets a body span lines.
        final String MACRO_REGEX = "\\{([a-zA-Z-]+):?[^{}]*?\\}(.*?)\\{\\1\\}|\\{([^{}]+)\\}";
        // Takes the text after the opening brace up to the first colon or closing brace. For
        // example, {set-label:review} yields set-label and {publish-page} yields publish-page.
        final String MACRO_NAME_REGEX = "\\{([^:}]+)";
        Pattern macroPattern = Pattern.compile(MACRO_REGEX, Pattern.DOTALL);
        Pattern macroNamePattern = Pattern.compile(MACRO_NAME_REGEX);
        Matcher macroMatcher = macroPattern.matcher(macros);
        List<TriggerMacro> triggerMacros = new ArrayList<>();
        while (macroMatcher.find()) {
            String macro = macroMatcher.group(0);
            Matcher nameMatcher = macroNamePattern.matcher(macro);
            if (nameMatcher.find()) {
                String macroName = nameMatcher.group(1);
                if (isSupported) {
                    if (TRIGGER_SUPPORTED_MACROS.contains(macroName)) {
                        List<String> parameters = extractParameters(macro);
                        String body = extractBody(macro);
                        triggerMacros.add(TriggerMacro.builder().name(macroName).parameters(parameters).body(body).build());
                    }
                } else {
                        if (!TRIGGER_SUPPORTED_MACROS.contains(macroName)) {
                            List<String> parameters = extractParameters(macro);
                            String body = extractBody(macro);
                            triggerMacros.add(TriggerMacro.builder().name(macroName).parameters(parameters).body(body).build());
                        }
                }
            }
        }
        return triggerMacros;
    }


    /**
     * Reads the pipe-separated values after the first colon, up to the closing brace. For example,
     * {set-state:Review|comment=ok} gives [Review, comment=ok]. A tag without a colon gives an
     * empty list.
     */
    private List<String> extractParameters(String macro) {
        final String MACRO_PARAM_REGEX = "(?<=:)([^|}]+(?:\\|[^|}]+)*)";
        Pattern macroParamPattern = Pattern.compile(MACRO_PARAM_REGEX);
        Matcher paramMatcher = macroParamPattern.matcher(macro);

        if (paramMatcher.find()) {
            return List.of(paramMatcher.group(1).split("\\|"));
        }

        return Collections.emptyList();
    }

    /**
     * Returns the trimmed text between the first tag and the next tag. For example,
     * {send-email:to=x} Hello {send-email} gives Hello. A single-tag macro gives an empty string.
     */
    private String extractBody(String macro) {
        final String MACRO_BODY_REGEX = "\\{[^\\}]+\\}(.*?)\\{[^\\}]+\\}";
        Pattern macroBodyPattern = Pattern.compile(MACRO_BODY_REGEX, Pattern.DOTALL);
        Matcher bodyMatcher = macroBodyPattern.matcher(macro);
        return bodyMatcher.find() ? bodyMatcher.group(1).trim() : "";
    }

    /**
     * Dispatches on the macro name to the ActionMapper method for that action family. Every name
     * in TRIGGER_SUPPORTED_MACROS has a case, so inputs filtered by parseTriggerMacroOrParams
     * never reach the default.
     */
    private Map<String, Object> getAction(TriggerMacro macro, boolean isParsingMacro) {
        return switch (macro.getName()) {
            case SET_STATE -> ActionMapper.getChangeStateAction(macro, isParsingMacro);
            case PUBLISH_PAGE, REMOVE_RESTRICTIONS ->
                    ActionMapper.getGenericAction(macro, isParsingMacro);
            case INCREMENT_METADATA -> ActionMapper.getIncrementMetadataAction(macro, isParsingMacro);
            case APPROVE_PAGE, REJECT_PAGE -> ActionMapper.getApprovalAction(macro, isParsingMacro);
            case SET_STATE_EXPIRY -> ActionMapper.getExpirationAction(macro, isParsingMacro);
            case SET_MESSAGE -> ActionMapper.getSetMessageAction(macro, isParsingMacro);
            case SEND_EMAIL -> ActionMapper.getSendEmailAction(macro, isParsingMacro);
            case SET_LABEL, REMOVE_LABEL -> ActionMapper.getLabelsAction(macro, isParsingMacro);
            case ADD_RESTRICTION, SET_RESTRICTION ->
                    ActionMapper.getRestrictionsAction(macro, isParsingMacro);
            case SET_METADATA -> ActionMapper.getSetMetadataAction(macro, isParsingMacro);
            default -> throw new IllegalArgumentException("Unsupported action: " + macro.getName());
        };
    }

    /**
     * Converts each state and collects unknown state and approval keys into two synchronized sets.
     * The sets are synchronized because the parallel stream, and the approval conversion inside
     * it, add to them concurrently. Both sets are appended to unsupportedParameters only after the
     * stream completes.
     */
    private List<Map<String, Object>> getCloudStates(Set<Object> unsupportedParameters) {
        final Set<Object> statesUnsupportedParameters = Collections.synchronizedSet(new HashSet<>());
        final Set<Object> approvalsUnsupportedParameters = Collections.synchronizedSet(new HashSet<>());
        Collection<?> states = (Collection<?>) workflow.get(STATES);
        // With no states, a single placeholder state is returned, so later lookups by state name,
        // such as the first state for page-created, still have a name. Nothing is reported in this
        // case.
        if (states == null || states.isEmpty())
        {
            final Map<String, Object> state = new HashMap<>();
            state.put(NAME, "No state workflow");
            return Collections.singletonList(state);
        }
        final List<Map<String, Object>> cloudStates = states.parallelStream().map(e -> (Map<String, Object>) e)
                .map(state -> {
                    // For example, a state carrying hideFromPath adds that key here, and it is
                    // later reported as hidefrompath.
                    statesUnsupportedParameters.addAll(state.keySet().parallelStream()
                            .filter(e -> !STATE_SUPPORTED_PARAMETERS.contains(e))
                            .collect(Collectors.toSet()));
                    final Map<String, Object> cloudState = new HashMap<>();
                    addName(state, cloudState);
                    addDescription(state, cloudState);
                    // Colour is copied even when absent, leaving a null value under the key.
                    cloudState.put(COLOUR, state.get(COLOUR));

                    final Boolean isFinal = (Boolean) state.get(FINAL);
                    if (null != isFinal) {
                        cloudState.put(FINAL, isFinal);
                    }

                    final String dueDate = (String) state.get(DUE_DATE);
                    if (null != dueDate) {
                        cloudState.put(DUE_DATE, dueDate);
                    }

                    Object transitions = state.get(TRANSITIONS);
                    if (null != transitions) {
                        Map<String, Object> cloudTransitions = combineTransitions((List) transitions);
                        // A submit transition takes over the select key, replacing any select list
                        // built from select transitions in combineTransitions.
                        if(cloudTransitions.containsKey(SUBMIT))
                        {
                            cloudTransitions.put(SELECT, cloudTransitions.get(SUBMIT));
                            cloudTransitions.remove(SUBMIT);
                            cloudState.put(TRANSITIONS, cloudTransitions);
                        }
                        else {
                            cloudState.put(TRANSITIONS, cloudTransitions);
                        }
                    }

                    // Approval conversion adds its unsupported keys to the shared synchronized set
                    // while states are still being processed in parallel.
                    Object approvals = state.get(APPROVALS);
                    if (null != approvals) {
                        List<Map<String, Object>> cloudApprovals = getCloudApprovals(approvalsUnsupportedParameters, (Collection<?>) approvals);
                        cloudState.put(APPROVALS, cloudApprovals);
                    }
                    return cloudState;
                }).collect(Collectors.toList());

        if (!statesUnsupportedParameters.isEmpty()) {
            convertKeysToMarkupStyle(statesUnsupportedParameters);
            unsupportedParameters.add(singletonMap(STATE,statesUnsupportedParameters));
        }

        if (!approvalsUnsupportedParameters.isEmpty()) {
            convertKeysToMarkupStyle(approvalsUnsupportedParameters);
            unsupportedParameters.add(singletonMap(APPROVAL, approvalsUnsupportedParameters));
        }
        return cloudStates;
    }

    /**
     * Merges a state's transition maps into one. All stateNames lists under select entries are
     * united into one select list, and every other transition map is merged key by key.
     */
    private Map<String, Object> combineTransitions(List<Map<String, Object>> list) {
        // The collected names go through a set, so duplicates are removed and their order is not
        // guaranteed.
        Set<String> selectNames = list.stream()
                .map(map -> map.get(SELECT))
                .filter(Map.class::isInstance)
                .map(value -> (Map<?, ?>) value)
                .map(selectMap -> selectMap.get(NAMES))
                .filter(List.class::isInstance)
                .flatMap(names -> ((List<?>) names).stream())
                .map(Object::toString)
                .collect(Collectors.toSet());

        // For example, [{select: {stateNames: [A, B]}}, {select: {stateNames: [B]}}, {approve: C}]
        // becomes {select: [A, B], approve: C}.
        Map<String, Object> result = new HashMap<>();
        if (!selectNames.isEmpty()) {
            result.put(SELECT, new ArrayList<>(selectNames));
        }

        // A map that has a select key is skipped entirely, including its other keys. For a key
        // repeated across maps, the later map wins.
        list.stream()
                .filter(map -> !map.containsKey(SELECT))
                .forEach(result::putAll);

        return result;
    }


    /**
     * Builds one cloud approval per server approval. Unknown keys and the types of any conditions
     * are reported through the shared set. Must be thread-tolerant because it runs inside the
     * parallel state stream.
     */
    private static List<Map<String, Object>> getCloudApprovals(Set<Object> approvalsUnsupportedParameters, Collection<?> approvals) {
           return approvals.parallelStream().map(e -> (Map<String, Object>) e)
                    .map(approval -> {
                        final Map<String, Object> cloudApproval = new HashMap<>();

                        // Keys outside the supported set are reported, except the ignored ones.
                        approvalsUnsupportedParameters.addAll(approval.entrySet().parallelStream()
                                .filter(entry -> !APPROVAL_SUPPORTED_PARAMETERS.contains(entry.getKey()))
                                .filter(entry -> !APPROVAL_PARAMETERS_TO_BE_IGNORED.contains(entry.getKey()))
                                .map(Map.Entry::getKey)
                                .collect(Collectors.toSet()));

                        addName(approval, cloudApproval);
                        // The conditions key itself is ignored, but each condition's type value is
                        // reported as unsupported.
                        final List<Object> conditions = (List<Object>) approval.get(CONDITIONS);
                        if (null != conditions) {
                            approvalsUnsupportedParameters.addAll(conditions.parallelStream()
                                    .map(e -> (Map<?, ?>) e)
                                    .map(e -> e.get(TYPE))
                                    .collect(Collectors.toSet()));
                        }
                        final String approveLabel = (String) approval.get(APPROVE_LABEL);
                        if (null != approveLabel) {
                            cloudApproval.put(APPROVE_LABEL, approveLabel);
                        }
                        final String rejectLabel = (String) approval.get(REJECT_LABEL);
                        if (null != rejectLabel) {
                            cloudApproval.put(REJECT_LABEL, rejectLabel);
                        }

                        // Minimum is compared as a String. For example, "2" is kept, while "1" or
                        // a missing value leaves the key out.
                        final String minimum = (String) approval.get(MINIMUM);
                        if (null != minimum && !"1".equals(minimum)) {
                            cloudApproval.put(MINIMUM, minimum);
                        }
                        // Any credentials value is replaced by the fixed user+password mode.
                        final String credentials = (String) approval.get(CREDENTIALS);
                        if (null != credentials) {
                            cloudApproval.put(CREDENTIALS, USER_PASSWORD);
                        }
                        final Boolean assignable = (Boolean) approval.get(ASSIGNABLE);
                        if (null != assignable && assignable) {
                            cloudApproval.put(ASSIGNABLE, true);
                        }
                        // rememberAssignees is always written, as false unless the source holds
                        // true.
                        final Boolean rememberAssignees = (Boolean) approval.get(REMEMBER_ASSIGNEES);
                        if (null != rememberAssignees && rememberAssignees) {
                            cloudApproval.put(REMEMBER_ASSIGNEES, true);
                        }else
                        {
                            cloudApproval.put(REMEMBER_ASSIGNEES, false);
                        }
                        // Users from four source keys and groups from two are merged into the
                        // preassigned lists.
                        addPreassignedUsers(approval, cloudApproval);
                        addPreassignedGroups(approval, cloudApproval);
                        return cloudApproval;
                    }).collect(Collectors.toList());
    }

    /**
     * Reports root keys that none of the four key sets accounts for. For example, pageHeader or
     * tasks would appear here, and toCloud renames them to markup style later.
     */
    private Set<Object> getRootUnsupportedElements() {
        return workflow.keySet()
                .parallelStream()
                .filter(e -> !ROOT_SUPPORTED_ELEMENTS.contains(e))
                .filter(e -> !ROOT_ELEMENTS_TO_BE_IGNORED.contains(e))
                .filter(e -> !WORKFLOW_UNSUPPORTED_PARAMETERS.contains(e))
                .filter(e -> !WORKFLOW_UNSUPPORTED_SPECIAL_PARAMETERS.contains(e))
                .collect(Collectors.toSet());
    }

    /**
     * Reports workflow-level parameters under a single workflow entry. For example, a workflow
     * with adminUsers, three contentTypes and no displayProgressTracker gives {workflow:
     * {adminusers, content, progresstracker}}. An absent displayProgressTracker counts as
     * unsupported, while any present value passes.
     */
    private Set<Object> getUnsupportedParameters() {
        final Set<Object> unsupportedParametersKeys = workflow.entrySet()
                .parallelStream()
                .filter(ServerWorkflow::isUnsupportedParameter)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        if (!workflow.containsKey(DISPLAY_PROGRESS_TRACKER)) {
            unsupportedParametersKeys.add(DISPLAY_PROGRESS_TRACKER);
        }
        Set<Object> unsupportedParameters = new HashSet<>();
        if (!unsupportedParametersKeys.isEmpty()) {
            convertKeysToMarkupStyle(unsupportedParametersKeys);
            unsupportedParameters.add(singletonMap(WORKFLOW,unsupportedParametersKeys));
        }
        return unsupportedParameters;
    }

    /**
     * The contentTypes value must be a List. Exactly two entries are accepted, and any other count
     * is reported.
     */
    private static boolean isUnsupportedParameter(Map.Entry<String, Object> entry) {
        return (CONTENT_TYPES.equals(entry.getKey()) && ((List<?>) entry.getValue()).size() != 2) || WORKFLOW_UNSUPPORTED_PARAMETERS.contains(entry.getKey());
    }

    /**
     * Renames entries in place, so the set passed in must be mutable. The loop runs over the
     * dictionary rather than the set, which allows removal during it. For example, {tasks, foo}
     * becomes {task, foo}.
     */
    private static void convertKeysToMarkupStyle(Set<Object> unsupported) {
        UNSUPPORTED_KEYS_DICTIONARY.keySet()
                .stream()
                .forEach(e ->
                {
                    if (unsupported.contains(e)) {
                        unsupported.remove(e);
                        unsupported.add(UNSUPPORTED_KEYS_DICTIONARY.get(e));
                    }
                });
    }

    /**
     * The name is copied even when missing, leaving a null value under the key.
     */
    private static void addName(Map<String, Object> source, Map<String, Object> target) {
        target.put(NAME, source.get(NAME));
    }

    private static void addDescription(Map<String, Object> source, Map<String, Object> target) {
        final String description = (String) source.get(DESCRIPTION);
        if (null != description) {
            target.put(DESCRIPTION, description);
        }
    }

    /**
     * A missing or empty label list leaves the key out of the target.
     */
    private static void addLabels(Map<String, Object> source, Map<String, Object> target) {
        List<String> labels = (List<String>) source.get(LABELS);
        if (null != labels && !labels.isEmpty()) {
            target.put(LABELS, labels);
        }
    }

    private static void addStickyLabels(Map<String, Object> source, Map<String, Object> target) {
        List<String> labels = (List<String>) source.get(STICKY_LABELS);
        if (null != labels && !labels.isEmpty()) {
            target.put(STICKY_LABELS, labels);
        }
    }

    /**
     * The server invertLabels flag is written under the cloud excludedLabels key.
     */
    private static void addInvertLabel(Map<String, Object> source, Map<String, Object> target) {
        Boolean invertLabels = (Boolean) source.get(INVERT_LABELS);
        if (null != invertLabels) {
            target.put(EXCLUDED_LABELS, invertLabels);
        }
    }

    /**
     * Unites the items lists of preassignedUsers, users, selectedApprover and selectedApprovers,
     * trimmed and deduplicated. Any of these keys that is present must hold an items list. For
     * example, items [" u1"] and ["u1", "u2"] give {items: {u1, u2}}. Nothing is written when the
     * union is empty.
     */
    private static void addPreassignedUsers(Map<String, Object> source, Map<String, Object> target) {
        final Map<String, Set<String>> preassignedUsersMap = new HashMap<>();
        Set<String> usersSet = new HashSet<>();
        final Map<String, List<String>> preassignedUsers = (Map<String, List<String>>) source.get(PREASSIGNED_USERS);
        if (null != preassignedUsers) {
            usersSet.addAll(preassignedUsers.get(ITEMS)
                    .stream()
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        final Map<String, List<String>> users = (Map<String, List<String>>) source.get(USERS);
        if (null != users) {
            usersSet.addAll(users.get(ITEMS)
                    .stream()
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        final Map<String, List<String>> selectedApprover = (Map<String, List<String>>) source.get(SELECTED_APPROVER);
        if (null != selectedApprover) {
            usersSet.addAll(selectedApprover.get(ITEMS)
                    .stream()
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        final Map<String, List<String>> selectedApprovers = (Map<String, List<String>>) source.get(SELECTED_APPROVERS);
        if (null != selectedApprovers) {
            usersSet.addAll(selectedApprovers.get(ITEMS)
                    .stream()
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        if (!usersSet.isEmpty()) {
            preassignedUsersMap.put(ITEMS, usersSet);
            target.put(PREASSIGNED_USERS, preassignedUsersMap);
        }
    }

    /**
     * Same scheme as addPreassignedUsers for preassignedGroups and groups. The trimmed union is
     * written only when it is non-empty.
     */
    private static void addPreassignedGroups(Map<String, Object> source, Map<String, Object> target) {
        final Map<String, Set<String>> preassignedGroupsMap = new HashMap<>();
        Set<String> groupsSet = new HashSet<>();
        final Map<String, List<String>> preassignedGroups = (Map<String, List<String>>) source.get(PREASSIGNED_GROUPS);
        if (null != preassignedGroups) {
            groupsSet.addAll(preassignedGroups.get(ITEMS)
                    .stream()
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        final Map<String, List<String>> groups = (Map<String, List<String>>) source.get(GROUPS);
        if (null != groups) {
            groupsSet.addAll(groups.get(ITEMS)
                    .stream()
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        if (!groupsSet.isEmpty()) {
            preassignedGroupsMap.put(ITEMS, groupsSet);
            target.put(PREASSIGNED_GROUPS, preassignedGroupsMap);
        }
    }
}
