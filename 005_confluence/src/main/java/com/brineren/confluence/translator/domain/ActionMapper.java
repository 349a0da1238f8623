/*
 * Translates workflow trigger macros into cloud action descriptions, or reports the parameters a
 * translation drops. Each public method takes a TriggerMacro and a flag. When isParsingMacro is
 * true, it builds an insertion-ordered map. In most cases that map starts with an "action" entry
 * looked up by macro name in ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS, followed by fields
 * read from the macro's parameters and body. When the flag is false, it returns either an empty
 * map or a map from the macro name to the parameter names treated as unsupported. Parameters are
 * plain strings, either positional values or "key=value" pairs. The private helpers reduce
 * parameters to keys, build message titles and look up groups through UserAccessor.
 */
package com.brineren.confluence.translator.domain;

import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.util.PluginContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class ActionMapper {
    /**
     * Message types written to the cloud action's type entry; getTitleForType turns each into its
     * title, e.g. warning gives Warning.
     */
    private static final String CLOUD_SET_MESSAGE_INFO_TYPE = "info";
    private static final String CLOUD_SET_MESSAGE_WARNING_TYPE = "warning";
    private static final String CLOUD_SET_MESSAGE_ERROR_TYPE = "error";

    private static final String SERVER_SET_MESSAGE_INFO_TYPE = "info";
    private static final String SERVER_SET_MESSAGE_WARNING_TYPE = "warning";
    private static final String SERVER_SET_MESSAGE_ERROR_TYPE = "error";
    /**
     * The only server message type with no cloud counterpart; a parameter containing it is
     * translated to info.
     */
    private static final String SERVER_SET_MESSAGE_SUCCESS_TYPE = "success";
    /**
     * Map keys shared by several actions; USER, GROUP and TYPE also serve as parameter names, and
     * USER and GROUP as substrings searched for in restrictions parameters.
     */
    private static final String ACTION = "action";
    private static final String GROUP = "group";
    private static final String USER = "user";
    private static final String TYPE = "type";

    /**
     * Builds a change-state action. When parsing, the state comes from the first parameter
     * containing both "state" and "=", else from the first positional parameter without ':' or
     * '='; with neither, the state entry holds null. When not parsing, the key of every named
     * parameter is reported, whatever that key is.
     */
    public static Map<String, Object> getChangeStateAction(TriggerMacro triggerMacro, boolean isParsingMacro) {
        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));

            String state = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.contains("state"))
                    .filter(parameter -> parameter.contains("="))
                    .findFirst()
                    .orElse(null);

            // Positional form: parameters ["Review"] give the state Review.
            if (state == null) {
                action.put("state", triggerMacro.getParameters().stream()
                        .filter(parameter -> !parameter.contains(":"))
                        .filter(parameter -> !parameter.contains("="))
                        .findFirst()
                        .orElse(null));
            } else {
                // Keeps the text after the first '=', so "state=Approved" gives Approved.
                state = state.split("=")[1];
                action.put("state", state);
            }
        } else {

            // Positional parameters are never reported: ["Review", "comment=x"] yields the list
            // [comment] under the macro name.
            List<String> unsupportedParams  = getUnsupportedParams(triggerMacro);
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), unsupportedParams );
            }
        }
        return action;
    }

    /**
     * Builds an approve or reject action; any macro name other than "approve-page" takes the
     * reject-page lookup. The approval name is the first positional parameter and is added only
     * when one exists.
     */
    public static Map<String, Object> getApprovalAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, triggerMacro.getName().equals("approve-page") ? ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get("approve-page") : ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get("reject-page"));

            triggerMacro.getParameters().stream()
                    .filter(parameter -> !parameter.contains(":"))
                    .filter(parameter -> !parameter.contains("=")).findFirst()
                    .ifPresent(approvalName -> action.put("approval", approvalName));

            // The user entry is always this literal string and is never derived from the macro.
            action.put(USER, "<AtlassianUserID>");

        } else {

            // Same reporting as change-state: the key of every key=value parameter.
            List<String> unsupportedParams  = getUnsupportedParams(triggerMacro);

            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), unsupportedParams );
            }
        }
        return action;
    }

    /**
     * Collects the key of each named parameter in order and skips positional ones; duplicates are
     * kept, so two "x=" parameters give [x, x].
     */
    private static List<String> getUnsupportedParams(TriggerMacro triggerMacro) {
        return triggerMacro.getParameters().stream()
                .filter(parameter -> parameter.contains("="))
                .map(parameter -> parameter.split("=")[0])
                .collect(Collectors.toList());
    }

    /**
     * Builds an expiration action whose dueDate comes from the first parameter containing both
     * "duedate" and '='; without such a parameter only the action entry is set. When not parsing,
     * nothing is reported and an empty map is always returned.
     */
    public static Map<String, Object> getExpirationAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));

            String dueDate = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.contains("duedate"))
                    .filter(parameter -> parameter.contains("="))
                    .findFirst()
                    .orElse(null);

            if (dueDate != null) {
                dueDate = dueDate.split("=")[1];
                action.put("dueDate", dueDate);
            }
        } else {
            return Collections.emptyMap();
        }

        return action;
    }

    /**
     * Builds a set-message action from the macro body and a type parameter. A blank body instead
     * yields only a clean-messages action, with no type, title or body.
     */
    public static Map<String, Object> getSetMessageAction(TriggerMacro triggerMacro, boolean isParsingMacro) {
        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            String macroBody = triggerMacro.getBody();
            String macroName = triggerMacro.getName();

            if (StringUtils.isBlank(macroBody)) {
                action.put(ACTION, "clean-messages");
            }
            else {
                action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(macroName));

                // The type comes from the first parameter whose text contains any server type word
                // anywhere, so "style=warning" gives warning. Success maps to info, and when no
                // parameter matches the type defaults to info.
                if (triggerMacro.getParameters() != null) {
                    String type = triggerMacro.getParameters().stream()
                            .filter(param -> param.contains(SERVER_SET_MESSAGE_INFO_TYPE) || param.contains(SERVER_SET_MESSAGE_SUCCESS_TYPE) || param.contains(SERVER_SET_MESSAGE_WARNING_TYPE) || param.contains(SERVER_SET_MESSAGE_ERROR_TYPE))
                            .map(param -> {
                                // Info and success are tested before warning and error, so a
                                // parameter that holds both kinds of word resolves to info.
                                if (param.contains(SERVER_SET_MESSAGE_INFO_TYPE) || param.contains(SERVER_SET_MESSAGE_SUCCESS_TYPE)) {
                                    return CLOUD_SET_MESSAGE_INFO_TYPE;
                                } else if (param.contains(SERVER_SET_MESSAGE_WARNING_TYPE)) {
                                    return CLOUD_SET_MESSAGE_WARNING_TYPE;
                                } else if (param.contains(SERVER_SET_MESSAGE_ERROR_TYPE)) {
                                    return CLOUD_SET_MESSAGE_ERROR_TYPE;
                                } else {
                                    return "";
                                }
                            })
                            .findFirst()
                            .orElse(CLOUD_SET_MESSAGE_INFO_TYPE);
                    action.put(TYPE, type);
                    // The title is the capitalised type, e.g. error gives Error.
                    action.put("title", getTitleForType(type));
                } else {
                    action.put(TYPE, CLOUD_SET_MESSAGE_INFO_TYPE);
                    action.put("title", getTitleForType(CLOUD_SET_MESSAGE_INFO_TYPE));
                }

                action.put("body", macroBody);
            }
        } else {
            // Every parameter not containing "style" counts as unsupported and is reduced to its
            // key by getString, so ["style=info", "icon=false"] reports [icon].
            List<String> unsupportedParams = triggerMacro.getParameters().stream()
                    .filter(parameter -> !parameter.contains("style"))
                    .collect(Collectors.toList());
            List<String> trimmedParameters = unsupportedParams.stream()
                    .map(ActionMapper::getString)
                    .collect(Collectors.toList());
            // Emptiness is checked on the unreduced list, which has the same size as the reduced
            // one.
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), trimmedParameters);
            }
        }
        return action;
    }

    /**
     * Builds a send-email action. Recipients come from the user and address parameters, and a
     * notification holds the subject and the macro body.
     */
    public static Map<String, Object> getSendEmailAction(TriggerMacro triggerMacro, boolean isParsingMacro) {
        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {

            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));

            List<Object> recipients = new ArrayList<>();
            // Only the first parameter named "user" is read. Its comma-separated names are
            // trimmed and then classified one by one.
            String users = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.startsWith(USER + "="))
                    .findFirst().orElse(null);

            if (users != null) {
                users = users.split("=")[1];
                List<String> usersList = Arrays.asList(users.split(","));
                usersList.stream()
                        .map(String::trim)
                        .forEach(name -> {
                            // A name matching an existing group is checked first, so it becomes a
                            // group entry even if it contains '@'. Otherwise '@' marks a plain
                            // address string, and any other name becomes a user entry. Each name
                            // costs one group lookup.
                            if (!getUserAccessor().getGroupsByGroupNames(Collections.singletonList(name)).isEmpty()) {
                                recipients.add(Map.of(GROUP, name));
                            }
                            else if (name.contains("@")) {
                                recipients.add(name);
                            }
                            else {
                                recipients.add(Map.of(USER, name));
                            }
                        });
            }

            // Address values are split on commas, trimmed and appended after the user-derived
            // entries as plain strings.
            String address = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.startsWith("address="))
                    .findFirst().orElse(null);
            if (address != null) {
                address = address.split("=")[1];
                List<String> addressList = Arrays.stream(address.split(","))
                        .map(String::trim)
                        .collect(Collectors.toList());
                recipients.addAll(addressList);
            }
            // The recipients entry is always set, as an empty list when neither the user nor the
            // address parameter exists.
            action.put("recipients", recipients);

            String subject = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.startsWith("subject="))
                    .findFirst().orElse(null);
            // Without a subject parameter, the notification still carries a subject key with a
            // null value.
            if (subject != null) {
                subject = subject.split("=")[1];
            }
            Map<String,Object> notification = new HashMap<>();
            notification.put("subject", subject);
            notification.put("body", triggerMacro.getBody());
            action.put("notification", notification);


        } else {

            // Send-email macro param 'address' is also supported
            List<String> supportedParams = List.of("subject", "user", "address");
            // A parameter's key is its text before the first '='. A positional parameter is
            // compared whole, so it is reported unless it equals one of the supported names
            // exactly.
            List<String> unsupportedParams = triggerMacro.getParameters().stream()
                            .filter(parameter -> !supportedParams.contains(parameter.split("=")[0]))
                            .collect(Collectors.toList());
            // getString reduces each entry to its key, so "cc=x" is reported as cc.
            List<String> trimmedParameters = unsupportedParams .stream()
                    .map(ActionMapper::getString)
                    .collect(Collectors.toList());
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), trimmedParameters);
            }
        }

       return action;
    }

    /**
     * When parsing, only the action entry is set and no parameters are read. Otherwise every
     * parameter is reported: named ones by their key, positional ones whole.
     */
    public static Map<String, Object> getGenericAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));
        } else {
            if (triggerMacro.getParameters().isEmpty()) {
                return Collections.emptyMap();
            } else {
               action.put(triggerMacro.getName(), triggerMacro.getParameters()
                                        .stream()
                                        .map(parameter -> parameter.contains("=") ? parameter.split("=")[0] : parameter)
                                        .collect(Collectors.toList()));
            }
        }

        return action;
    }

    /**
     * Builds an increment-metadata action. The name is the first parameter without '=', and the
     * increment is the value of the first parameter containing "increment=". When not parsing,
     * every named parameter except one starting with "increment=" is reported.
     */
    public static Map<String, Object> getIncrementMetadataAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));
            triggerMacro.getParameters().stream()
                    .filter(parameter -> !parameter.contains("="))
                    .findFirst()
                    .ifPresent(name -> action.put("name", name));

            triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.contains("increment="))
                    .findFirst()
                    .ifPresent(incrementParam -> {
                        // The value stays a string, so "increment=2" stores "2", not a number.
                        String increment = incrementParam.split("=")[1];
                        action.put("increment", increment);
                    });
        } else {
            List<String> unsupportedParams = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.contains("=") && !parameter.startsWith("increment="))
                    .map(parameter -> parameter.split("=")[0])
                    .collect(Collectors.toList());
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), unsupportedParams);
            }
        }

        return action;
    }

    /**
     * Builds a labels action holding a one-element list. The element is the first positional
     * parameter, or null when there is none.
     */
    public static Map<String, Object> getLabelsAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));

            action.put("labels", Collections.singletonList(triggerMacro.getParameters().stream()
                    .filter(parameter -> !parameter.contains(":"))
                    .filter(parameter -> !parameter.contains("="))
                    .findFirst()
                    .orElse(null)));

            // Children is set only for the exact parameter "children=true"; any other spelling is
            // ignored.
            if (triggerMacro.getParameters().contains("children=true")) {
                action.put("children", true);
            }
        } else {
            // Named parameters whose text contains "children" anywhere are exempt from reporting.
            List<String> unsupportedParams = triggerMacro.getParameters().stream()
                    .filter(parameter -> !parameter.contains("children"))
                    .filter(parameter -> parameter.contains("="))
                    .map(parameter -> parameter.split("=")[0])
                    .collect(Collectors.toList());
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), unsupportedParams);
            }
        }

        return action;
    }

    /**
     * Builds a restrictions action from type, user and group parameters. When not parsing, every
     * parameter whose key is not exactly type, user or group is reported.
     */
    public static Map<String, Object> getRestrictionsAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));

            // The first parameter named "type" supplies the value, lower-cased, so
            // "type=VIEW" gives "view".
            triggerMacro.getParameters().stream()
                    .filter(t -> t.startsWith(TYPE + "="))
                    .map(parameter -> parameter.split("=")[1])
                    .findFirst()
                    .ifPresent(type -> action.put(TYPE, type.toLowerCase()));


            Map<String, String[]> userMap = new LinkedHashMap<>();
            Map<String, String[]> groupMap = new LinkedHashMap<>();
            // A parameter containing "user" or "group" anywhere is split, but only the word in its
            // key decides which map it fills; a key holding both words fills both. Each map keeps
            // a single key, so a later user or group parameter replaces the earlier values.
            triggerMacro.getParameters().stream()
                    .filter(t -> t.contains(USER) || t.contains(GROUP))
                    .forEach(parameter -> {
                        String[] splitParameter = parameter.split("=");
                        // Values are split on commas without trimming, so "user=a, b" yields "a"
                        // and " b".
                        String[] values = splitParameter[1].split(",");
                        if (splitParameter[0].contains(USER)) {
                            userMap.put(USER, values);
                        }
                        if (splitParameter[0].contains(GROUP)) {
                            groupMap.put(GROUP, values);
                        }
                    });

            // The user entry comes before the group entry: "user=a,b" and "group=g" give [{user:
            // [a, b]}, {group: [g]}]. The list is empty when neither parameter appears.
            List<Map<String, String[]>> combinedList = new ArrayList<>();
            if (!userMap.isEmpty()) {
                combinedList.add(userMap);
            }
            if (!groupMap.isEmpty()) {
                combinedList.add(groupMap);
            }

            action.put("restrictions", new ArrayList<>(combinedList));
        } else {
            List<String> supportedParams = List.of(TYPE, USER, GROUP);
            List<String> unsupportedParams = triggerMacro.getParameters().stream()
                            .filter(parameter -> !supportedParams.contains(parameter.split("=")[0]))
                            .collect(Collectors.toList());
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                List<String> trimmedParameters = unsupportedParams.stream()
                        .map(ActionMapper::getString)
                        .collect(Collectors.toList());
                action.put(triggerMacro.getName(), trimmedParameters);
            }
        }

        return action;
    }

    /**
     * Reduces a parameter to its name: the text before the first '=', else before the first ':',
     * else the whole string. For example, "icon:true" gives icon, and "Review" stays Review.
     */
    private static String getString(String parameter) {
        if (parameter.contains("=")) {
            return parameter.split("=")[0];
        }
        if (parameter.contains(":")) {
            return parameter.split(":")[0];
        }
        return parameter;
    }

    /**
     * Looked up from the plugin container on every call rather than kept in a field.
     */
    private static UserAccessor getUserAccessor() {
        return PluginContainerManager.getComponent(UserAccessor.class);
    }
    /**
     * Builds a set-metadata action with one name/value pair: the name is the first positional
     * parameter and the value is the macro body. The parameters entry is added only when both
     * exist. When not parsing, only trim and page parameters are reported.
     */
    public static Map<String, Object> getSetMetadataAction(TriggerMacro triggerMacro, boolean isParsingMacro) {

        Map<String, Object> action = new LinkedHashMap<>();

        if (isParsingMacro) {
            action.put(ACTION, ServerWorkflow.CLOUD_TRIGGER_SUPPORTED_ACTIONS.get(triggerMacro.getName()));

            String name = triggerMacro.getParameters().stream()
                    .filter(parameter -> !parameter.contains("="))
                    .findFirst()
                    .orElse(null);

            String value = triggerMacro.getBody();

            if (name != null && value != null) {
                List<Map<String, String>> parameters = new ArrayList<>();
                Map<String, String> parameter = new HashMap<>();
                parameter.put("name", name);
                parameter.put("value", value);
                parameters.add(parameter);
                action.put("parameters", parameters);
            }
        } else {
            List<String> unsupportedParams = triggerMacro.getParameters().stream()
                    .filter(parameter -> parameter.contains("=") && (parameter.startsWith("trim=") || parameter.startsWith("page=")))
                    .map(parameter -> parameter.split("=")[0])
                    .collect(Collectors.toList());
            if (unsupportedParams.isEmpty()) {
                return Collections.emptyMap();
            } else {
                action.put(triggerMacro.getName(), unsupportedParams);
            }
        }

        return action;
    }

    /**
     * Capitalises a message type for use as a title. A blank type falls back to Info, a single
     * character is upper-cased, and otherwise "WARNING" becomes Warning.
     */
    private static String getTitleForType(String type) {
        if (StringUtils.isBlank(type)) {
            return getTitleForType(CLOUD_SET_MESSAGE_INFO_TYPE);
        }
        if (type.length() == 1) {
            return type.toUpperCase();
        }
        return type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase();
    }
}
