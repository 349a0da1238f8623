/*
 * Turns a stored AuditRecord into a WorkflowAuditRecord for display. The public converter looks up
 * the user, a localized summary and a date, then adds changed values, the affected space or page,
 * and associated objects. Labels come from static text lookups, keyed either by the event type or
 * by fixed object-type keys. The private helpers compute old/new value differences, pick an object
 * type from the event type, and cap value lengths. They share no state, so their calls need no
 * particular order.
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
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogRecordConverter {

    private static final Logger log = LoggerFactory.getLogger(AuditLogRecordConverter.class);

    public static WorkflowAuditRecord convertToWorkflowAuditRecord(AuditRecord auditRecord, UserAccessor userAccessor) {

        // The stored user id is looked up as a user key, not as a username.
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(auditRecord.getUserId()));
        // The summary text key is built from the raw event type; for example, event type
        // PageTrashedEvent gives the key awp.auditlog.event.PageTrashedEvent.
        String summary = ConfluenceActionSupport.getTextStatic("awp.auditlog.event." + auditRecord.getEventType());
        // The stored Date is interpreted in the JVM default time zone.
        DateTime date = new DateTime(auditRecord.getDate(), DateTimeZone.getDefault());
        WorkflowAuditRecord record = new WorkflowAuditRecord(date, user, summary);
        if (log.isDebugEnabled()) {
            log.debug("summary: " + summary + "  date: " + date + "  eventType: " + auditRecord.getEventType() + "  value: " + auditRecord.getValue());
        }

        List<WorkflowChangedValue> changedValues = getChangedValues(auditRecord);
        // Changed values are attached only when at least one difference was found.
        if (!changedValues.isEmpty()) {
            record.setChangedValues(changedValues);
        }

        // A blank space key means no affected object. With a content title the object reads "KEY:
        // Title" and is labelled as a page; otherwise it is the bare space key, labelled as a
        // space.
        if (StringUtils.isNotBlank(auditRecord.getSpaceKey())) {
            String objectType;
           
            WorkflowAffectedObject affectedObject;
            if (StringUtils.isNotBlank(auditRecord.getContentTitle())) {
                objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.page");
                affectedObject = new WorkflowAffectedObject(auditRecord.getSpaceKey() + ": " + auditRecord.getContentTitle(), objectType);
            } else {
                objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.space");
                affectedObject = new WorkflowAffectedObject(auditRecord.getSpaceKey(), objectType);
            }
            record.setAffectedObject(affectedObject);
        }

        // if no associated object is set yet and the type of the value can be identified, the value field is used
        // as associated object
        if (record.getAssociatedObjects() == null && StringUtils.isNotBlank(auditRecord.getValue())) {
            // A null type means the event is one of the three configuration or initialization
            // kinds, whose value is not shown as an associated object.
            String objectType = getAssociatedObjectType(auditRecord);
            if (objectType != null) {
                WorkflowAffectedObject affectedObject = new WorkflowAffectedObject(ensureValueSize(auditRecord.getValue()), objectType);
                record.setAssociatedObjects(new HashSet<>(Collections.singletonList(affectedObject)));
            }
        }

        // for updates of workflow parameters, the associated object is the parameter name
        if (auditRecord.getEventType().contains("SpaceWorkflowParameter") && auditRecord.getNewValues() != null) {
            String objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.workflow.parameter");
            // This replaces any associated object set just above. The name is the new values'
            // "name" entry, which is null when that key is absent.
            WorkflowAffectedObject affectedObject = new WorkflowAffectedObject(auditRecord.getNewValues().get("name"), objectType);
            record.setAssociatedObjects(new HashSet<>(Collections.singletonList(affectedObject)));
        }
        
        return record;
    }

    private static String ensureValueSize(String value) {
        // Null and values shorter than 256 characters pass through unchanged. Longer values become
        // their first 252 characters plus "...", 255 in total, so a 300-character value shrinks to
        // 255.
        return value == null || value.length() < 256 ? value : value.substring(0, 252) + "...";
    }

    /**
     * Page trash and remove events map to a page, workflow parameter events to a workflow
     * parameter, and every other event to a workflow template, except the three configuration or
     * initialization kinds, which yield null. The event type must be non-null because it is
     * dereferenced directly.
     */
    private static String getAssociatedObjectType(AuditRecord auditRecord) {

        String objectType = null;
        if (auditRecord.getEventType().equals("PageTrashedEvent") || auditRecord.getEventType().equals("PageRemoveEvent")) {
            objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.page");
        } else if (auditRecord.getEventType().contains("SpaceWorkflowParameter")) {
            objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.workflow.parameter");
        } else if (! auditRecord.getEventType().contains("SpaceWorkflowStatesInitialization") 
                && ! auditRecord.getEventType().contains("WorkflowConfigurationUpdated")
                && ! auditRecord.getEventType().contains("WorkflowNotificationConfigurationUpdated")) {
            objectType = ConfluenceActionSupport.getTextStatic("audit.logging.affected.object.workflow.template");
        }

        return objectType;
    }

    /**
     * Only additions and modifications are reported; keys present only in the old map (removed
     * entries) produce nothing. Returns an empty list when the record or its new values are null.
     */
    private static List<WorkflowChangedValue> getChangedValues(AuditRecord auditRecord) {

        List<WorkflowChangedValue> changedValues = new ArrayList<>();

        if (auditRecord != null && auditRecord.getNewValues() != null) {

            // A missing old map is treated as empty, so every new entry counts as added.
            Map<String, String> oldValues = auditRecord.getOldValues() == null ? new HashMap<String, String>() : auditRecord.getOldValues();

            MapDifference<String, String> difference = Maps.difference(oldValues, auditRecord.getNewValues());
            if (difference != null) {
                // the same keys exist but with different values
                Map<String, MapDifference.ValueDifference<String>> entriesDiffering = difference.entriesDiffering();
                for (Entry<String, MapDifference.ValueDifference<String>> entry : entriesDiffering.entrySet()) {
                    String key = entry.getKey();
                    ValueDifference<String> value = entry.getValue();
                    if (value.leftValue() != null || value.rightValue() != null) {
                        WorkflowChangedValue changedValue = new WorkflowChangedValue(key, ensureValueSize(value.leftValue()), ensureValueSize(value.rightValue()));
                        changedValues.add(changedValue);
                    }
                }

                // there were keys that didn't exist in the "old" map
                Map<String, String> entriesOnlyOnRight = difference.entriesOnlyOnRight();
                // Added keys are listed with a null old value; for example, old {} and new
                // {name=x} give one change, name: null to x. Null new values are skipped.
                for (Entry<String, String> entry : entriesOnlyOnRight.entrySet()) {
                    if (entry.getValue() != null) {
                        WorkflowChangedValue changedValue = new WorkflowChangedValue(entry.getKey(), null, ensureValueSize(entry.getValue()));
                        changedValues.add(changedValue);
                    }
                }
            }
        }

        return changedValues;
    }

}
