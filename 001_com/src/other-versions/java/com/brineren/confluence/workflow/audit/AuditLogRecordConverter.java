/*
 * Turns the plugin's own audit record into a WorkflowAuditRecord. The author is resolved from the
 * user key, the summary is localized text keyed by event type, and the date uses the default time
 * zone. Changed values come from comparing the old and new value maps. The space key becomes the
 * affected object, and an associated object is chosen by event type. Every string that comes from
 * a value is cut to fewer than 256 characters.
 */
package com.brineren.confluence.workflow.audit;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.workflow.audit.model.WorkflowAffectedObject;
import com.brineren.confluence.workflow.audit.model.WorkflowAuditRecord;
import com.brineren.confluence.workflow.audit.model.WorkflowChangedValue;
import com.brineren.workflow.audit.AuditRecord;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AuditLogRecordConverter {
    private static final Logger log = Logger.getLogger(AuditLogRecordConverter.class);

    public static WorkflowAuditRecord convertToWorkflowAuditRecord(AuditRecord auditRecord, UserAccessor userAccessor) {
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(auditRecord.getUserId()));
        // The summary key is built from the event type; for example, "PageTrashedEvent" gives
        // "awp.auditlog.event.PageTrashedEvent".
        String summary = ConfluenceActionSupport.getTextStatic("awp.auditlog.event." + auditRecord.getEventType());
        // The stored Date is read as an instant and shown in the JVM's default time zone.
        DateTime date = new DateTime(auditRecord.getDate(), DateTimeZone.getDefault());

        WorkflowAuditRecord record = new WorkflowAuditRecord(date, user, summary);

        if (log.isDebugEnabled()) {
            log.debug("summary: " + summary +
                    "  date: " + date +
                    "  eventType: " + auditRecord.getEventType() +
                    "  value: " + auditRecord.getValue());
        }

        List<WorkflowChangedValue> changedValues = getChangedValues(auditRecord);
        // An empty diff leaves the record's changed values unset rather than set to an empty list.
        if (!changedValues.isEmpty()) {
            record.setChangedValues(changedValues);
        }

        if (StringUtils.isNotBlank(auditRecord.getSpaceKey())) {
            String objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.space");
            WorkflowAffectedObject affectedObject = new WorkflowAffectedObject(auditRecord.getSpaceKey(), objectType);
            record.setAffectedObject(affectedObject);
        }

        // The record was just built, so the associated-object check normally passes. An object is
        // added only when the value is non-blank and the event type maps to a non-null type.
        if (record.getAssociatedObjects() == null && StringUtils.isNotBlank(auditRecord.getValue())) {
            String objectType = getAssociatedObjectType(auditRecord);
            if (objectType != null) {
                WorkflowAffectedObject affectedObject = new WorkflowAffectedObject(ensureValueSize(auditRecord.getValue()), objectType);
                record.setAssociatedObjects(new HashSet<WorkflowAffectedObject>(Arrays.asList(affectedObject)));
            }
        }

        // For parameter events that carry new values, this replaces any set made above with one
        // object named after the "name" entry. That name is not truncated, and it is null when the
        // key is absent.
        if (auditRecord.getEventType().contains("SpaceWorkflowParameter") && auditRecord.getNewValues() != null) {
            String objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.workflow.parameter");
            WorkflowAffectedObject affectedObject = new WorkflowAffectedObject(auditRecord.getNewValues().get("name"), objectType);
            record.setAssociatedObjects(new HashSet<WorkflowAffectedObject>(Arrays.asList(affectedObject)));
        }

        return record;
    }

    /**
     * Truncate the given string if needed.
     *
     * @param value the given string
     *
     * @return the given string if the length is less than 256 characters, otherwise its first 252 characters
     * followed by "..."
     */
    private static String ensureValueSize(String value) {
        if (value == null) {
            return null;
        }
        // For a 300-character input the result is the first 252 characters plus "...", 255 in
        // total; a 255-character input is returned unchanged.
        return value.length() < 256 ? value : (value.substring(0, 252) + "...");
    }

    /**
     * The page events are matched exactly; the rest use contains. So
     * "SpaceWorkflowParameterUpdated" maps to the parameter type, the three configuration events
     * map to null (no associated object), and any other event falls back to workflow template.
     */
    private static String getAssociatedObjectType(AuditRecord auditRecord) {
        String objectType = null;
        if (auditRecord.getEventType().equals("PageTrashedEvent") ||
                auditRecord.getEventType().equals("PageRemoveEvent")) {
            objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.page");
        } else if (auditRecord.getEventType().contains("SpaceWorkflowParameter")) {
            objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.workflow.parameter");
        } else if (auditRecord.getEventType().contains("SpaceWorkflowStatesInitialization") ||
                auditRecord.getEventType().contains("WorkflowConfigurationUpdated") ||
                auditRecord.getEventType().contains("WorkflowNotificationConfigurationUpdated")) {
            objectType = null;
        } else {
            objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.workflow.template");
        }
        return objectType;
    }

    /**
     * Only keys whose value changed, or that appear only in the new map, produce entries; keys
     * that exist only in the old map are ignored. For example, old {a:1, b:2} and new {a:1, b:3,
     * c:4} give (b, 2, 3) and (c, null, 4). A null newValues map gives an empty list.
     */
    private static List<WorkflowChangedValue> getChangedValues(AuditRecord auditRecord) {
        List<WorkflowChangedValue> changedValues = new ArrayList<WorkflowChangedValue>();

        if (auditRecord != null && auditRecord.getNewValues() != null) {
            // A null old map is replaced by an empty one, so every new key counts as added.
            Map<String, String> oldValues = auditRecord.getOldValues() == null ? new HashMap<String, String>() : auditRecord.getOldValues();
            MapDifference<String, String> difference = Maps.difference(oldValues, auditRecord.getNewValues());

            if (difference != null) {
                Map<String, MapDifference.ValueDifference<String>> entriesDiffering = difference.entriesDiffering();
                for (Map.Entry<String, MapDifference.ValueDifference<String>> entry : entriesDiffering.entrySet()) {
                    String key = entry.getKey();
                    MapDifference.ValueDifference<String> value = entry.getValue();

                    if (value.leftValue() != null || value.rightValue() != null) {
                        WorkflowChangedValue changedValue = new WorkflowChangedValue(key,
                                ensureValueSize(value.leftValue()), ensureValueSize(value.rightValue()));
                        changedValues.add(changedValue);
                    }
                }
                Map<String, String> entriesOnlyOnRight = difference.entriesOnlyOnRight();
                for (Map.Entry<String, String> entry : entriesOnlyOnRight.entrySet()) {
                    // Added keys with a null value are skipped.
                    if (entry.getValue() != null) {
                        WorkflowChangedValue changedValue = new WorkflowChangedValue(entry.getKey(), null,
                                ensureValueSize(entry.getValue()));
                        changedValues.add(changedValue);
                    }
                }
            }
        }
        return changedValues;
    }
}
