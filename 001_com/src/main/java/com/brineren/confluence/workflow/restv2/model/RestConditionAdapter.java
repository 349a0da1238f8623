/*
 * Converts between condition lists on the wire and the typed RestCondition subclasses; on the wire
 * each condition is one flat record that names its kind in a type string. The TYPES table maps
 * each type string to its subclass. unmarshal looks the string up and instantiates that class, and
 * marshal searches the table for the object's class to recover the string. Both directions copy
 * the shared negate and value fields, then the extra fields of the three subtypes that have them.
 */
package com.brineren.confluence.workflow.restv2.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter for transforming condition classes while unmarshalling, like RestEventAdapter does for events.
 * The wire type names are the ones listed on RestTrigger.conditions. It is declared on condition lists,
 * and the JSON binder hands it the whole list, so it adapts lists.
 */
public class RestConditionAdapter extends XmlAdapter<List<RestConditionAdapter.AdaptedRestCondition>, List<RestCondition>> {

    /**
     * Maps each type name to its subclass, and each class is listed only once, so the first class
     * match that marshal finds is the only one. A LinkedHashMap keeps the order of the puts below,
     * so marshal scans the entries in that order. Keys are case-sensitive: "hasViewWorkflow" must
     * arrive with exactly that casing.
     */
    private static final Map<String, Class<? extends RestCondition>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("permission", RestCondition.PermissionCondition.class);
        TYPES.put("metadata", RestCondition.MetadataCondition.class);
        TYPES.put("state", RestCondition.StateCondition.class);
        TYPES.put("stateindraft", RestCondition.StateInDraftSpaceCondition.class);
        TYPES.put("space", RestCondition.SpaceCondition.class);
        TYPES.put("page", RestCondition.PageCondition.class);
        TYPES.put("user", RestCondition.UserCondition.class);
        TYPES.put("group", RestCondition.GroupCondition.class);
        TYPES.put("allowedassignusers", RestCondition.AllowedAssignerUserCondition.class);
        TYPES.put("allowedassigngroups", RestCondition.AllowedAssignerGroupCondition.class);
        TYPES.put("exclude", RestCondition.ExcludeCondition.class);
        TYPES.put("hasapproval", RestCondition.HasApprovalCondition.class);
        TYPES.put("approver", RestCondition.ApproverCondition.class);
        TYPES.put("haslabel", RestCondition.HasLabelCondition.class);
        TYPES.put("parenthaslabel", RestCondition.ParentHasLabelCondition.class);
        TYPES.put("hasViewWorkflow", RestCondition.HasViewWorkflowPermissionCondition.class);
        TYPES.put("stateInitialized", RestCondition.StateInitializedCondition.class);
        TYPES.put("usersdefined", RestCondition.IsValueAsUserSetCondition.class);
        TYPES.put("title", RestCondition.TitleCondition.class);
        TYPES.put("ishomepage", RestCondition.IsHomePageCondition.class);
        TYPES.put("isorphan", RestCondition.IsOrphanCondition.class);
        TYPES.put("ischildof", RestCondition.IsChildOfCondition.class);
        TYPES.put("isAssignment", RestCondition.IsAssignmentCondition.class);
        TYPES.put("isminorchange", RestCondition.IsMinorChangeCondition.class);
        TYPES.put("hasPendingTasks", RestCondition.HasPendingTasksCondition.class);
    }

    /**
     * Flat carrier for every condition subtype's fields.
     */
    public static class AdaptedRestCondition {
        /**
         * The wire name of the condition kind; unmarshal accepts only the TYPES keys.
         */
        public String type;
        public Boolean negate;
        public String value;
        /**
         * Used only for HasApprovalCondition. For every other kind it stays null after marshal and
         * is ignored by unmarshal.
         */
        public Boolean current;
        /**
         * minimum, approveType and conditionType are copied only for ApproverCondition.
         */
        public String minimum;
        public RestCondition.ApproverCondition.ApproveType approveType;
        public String conditionType;
        /**
         * comparedValue through supplierReference are copied only for MetadataCondition.
         */
        public String comparedValue;
        public Boolean greaterThan;
        public Boolean lessThan;
        public Boolean supplierReference;
    }

    @Override
    public List<RestCondition> unmarshal(List<AdaptedRestCondition> adapted) throws Exception {
        // A null list maps to null rather than to an empty list, so an absent property stays
        // absent. An empty list maps to a new empty list.
        if (adapted == null) {
            return null;
        }
        List<RestCondition> conditions = new ArrayList<>();
        for (AdaptedRestCondition condition : adapted) {
            // Elements are converted in order, so the result lines up index by index with the
            // input.
            conditions.add(unmarshal(condition));
        }
        return conditions;
    }

    @Override
    public List<AdaptedRestCondition> marshal(List<RestCondition> conditions) {
        // Same null rule as unmarshal: null in, null out.
        if (conditions == null) {
            return null;
        }
        List<AdaptedRestCondition> adapted = new ArrayList<>();
        for (RestCondition condition : conditions) {
            adapted.add(marshal(condition));
        }
        return adapted;
    }

    private RestCondition unmarshal(AdaptedRestCondition adapted) throws Exception {
        // The lookup is exact: "Permission" does not find the "permission" entry.
        Class<? extends RestCondition> type = TYPES.get(adapted.type);
        if (type == null) {
            // An unknown or missing type fails the whole list, because the list-level unmarshal
            // does not catch this exception.
            throw new IllegalArgumentException("Unknown condition type: " + adapted.type);
        }
        // Each listed subclass needs a no-argument constructor. Reflection failures are checked
        // exceptions, which is why this method declares throws Exception.
        RestCondition condition = type.getDeclaredConstructor().newInstance();
        condition.negate = adapted.negate;
        condition.value = adapted.value;
        // Only the first matching branch runs. Every other kind keeps its subclass defaults for
        // the extra fields.
        if (condition instanceof RestCondition.HasApprovalCondition) {
            ((RestCondition.HasApprovalCondition) condition).current = adapted.current;
        } else if (condition instanceof RestCondition.ApproverCondition) {
            RestCondition.ApproverCondition approver = (RestCondition.ApproverCondition) condition;
            approver.minimum = adapted.minimum;
            approver.approveType = adapted.approveType;
            approver.conditionType = adapted.conditionType;
        } else if (condition instanceof RestCondition.MetadataCondition) {
            RestCondition.MetadataCondition metadata = (RestCondition.MetadataCondition) condition;
            metadata.comparedValue = adapted.comparedValue;
            metadata.greaterThan = adapted.greaterThan;
            metadata.lessThan = adapted.lessThan;
            metadata.supplierReference = adapted.supplierReference;
        }
        return condition;
    }

    private AdaptedRestCondition marshal(RestCondition condition) {
        AdaptedRestCondition adapted = new AdaptedRestCondition();
        // Classes are matched exactly, not with instanceof. A condition whose class is not in
        // TYPES therefore leaves type null but is still emitted with its other fields.
        for (Map.Entry<String, Class<? extends RestCondition>> entry : TYPES.entrySet()) {
            if (entry.getValue() == condition.getClass()) {
                adapted.type = entry.getKey();
                break;
            }
        }
        adapted.negate = condition.negate;
        adapted.value = condition.value;
        // Mirrors the branches in unmarshal, so a condition round-trips with the same set of
        // fields.
        if (condition instanceof RestCondition.HasApprovalCondition) {
            adapted.current = ((RestCondition.HasApprovalCondition) condition).current;
        } else if (condition instanceof RestCondition.ApproverCondition) {
            RestCondition.ApproverCondition approver = (RestCondition.ApproverCondition) condition;
            adapted.minimum = approver.minimum;
            adapted.approveType = approver.approveType;
            adapted.conditionType = approver.conditionType;
        } else if (condition instanceof RestCondition.MetadataCondition) {
            RestCondition.MetadataCondition metadata = (RestCondition.MetadataCondition) condition;
            adapted.comparedValue = metadata.comparedValue;
            adapted.greaterThan = metadata.greaterThan;
            adapted.lessThan = metadata.lessThan;
            adapted.supplierReference = metadata.supplierReference;
        }
        return adapted;
    }
}
