/*
 * Converts workflow audit records into platform AuditEvent objects for the audit log. toAuditEvent
 * takes the record's subtype, event name, description and old/new value maps. A page record yields
 * space and page resources, and a space record yields a space resource. The description becomes an
 * extra attribute labelled by getAssociatedObjectType, and getChangedValues turns the map
 * difference into ChangedValue entries. Resource URIs join the global base URL with each entity's
 * URL path, and long values are cut by ensureValueSize.
 */
package com.brineren.confluence.workflow.audit.mapper;

import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.MapDifferenceResult;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.audit.model.AuditRecord;
import com.brineren.confluence.workflow.audit.model.PageAuditRecord;
import com.brineren.confluence.workflow.audit.model.SpaceAuditRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond the two injected collaborators, so one instance can map any
 * number of records.
 */
public class WorkflowAuditMapper {
    private static final Logger log = LoggerFactory.getLogger(WorkflowAuditMapper.class);

    private final GlobalSettingsManager globalSettingsManager;
    private final ComalaI18nBean comalaI18nBean;

    public WorkflowAuditMapper(GlobalSettingsManager globalSettingsManager, ComalaI18nBean comalaI18nBean) {
        this.globalSettingsManager = globalSettingsManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    /**
     * Builds one event per record, using the fixed category key and "awp.auditlog.event." plus the
     * event name as the action key. The translated summary is only logged. The record's event name
     * must be non-null, because contains() is called on it below and in getAssociatedObjectType.
     */
    public AuditEvent toAuditEvent(AuditRecord auditRecord) {
        final String summary = comalaI18nBean.getText("awp.auditlog.event." + auditRecord.getEventName());

        // The guard skips building the concatenated message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("summary: " + summary
                    + "  date: " + auditRecord.getCreated()
                    + "  eventType: " + auditRecord.getEventName()
                    + "  value: " + auditRecord.getDescription());
        }

        final List<AuditResource> affectedObjects = new ArrayList<>();
        final List<AuditAttribute> extraAttributes = new ArrayList<>();
        // The content check sits inside the page branch, so a page record with a space but no
        // content adds no resources and does not fall through to the space branch. When both are
        // present, the space resource is added before the page.
        if (auditRecord instanceof PageAuditRecord && ((PageAuditRecord)auditRecord).getSpace() != null) {
            PageAuditRecord pageAuditRecord = (PageAuditRecord)auditRecord;
            if (pageAuditRecord.getContent() != null) {
                affectedObjects.add(buildSpaceResource(pageAuditRecord.getSpace()));
                affectedObjects.add(buildPageResource(pageAuditRecord.getContent()));
            }
        } else if (auditRecord instanceof SpaceAuditRecord && ((SpaceAuditRecord)auditRecord).getSpace() != null) {
            SpaceAuditRecord spaceAuditRecord = (SpaceAuditRecord)auditRecord;
            affectedObjects.add(buildSpaceResource(spaceAuditRecord.getSpace()));
        }

        // A blank description adds nothing. For the three configuration events,
        // getAssociatedObjectType returns null, which also adds nothing.
        if (StringUtils.isNotBlank(auditRecord.getDescription())) {
            String objectType = getAssociatedObjectType(auditRecord);
            if (objectType != null) {
                AuditAttribute extraAttribute = AuditAttribute
                        .fromI18nKeys(objectType, ensureValueSize(auditRecord.getDescription()))
                        .build();
                extraAttributes.add(extraAttribute);
            }
        }

        // Parameter events that carry new values get a second attribute holding the "name" entry
        // of the new map. That value is not passed through ensureValueSize and is null when the
        // key is absent.
        if (auditRecord.getEventName().contains("SpaceWorkflowParameter") && auditRecord.getNewValues() != null) {
            AuditAttribute extraAttribute = AuditAttribute
                    .fromI18nKeys(comalaI18nBean.getText("audit.logging.affected.object.workflow.parameter"), auditRecord.getNewValues().get("name"))
                    .build();
            extraAttributes.add(extraAttribute);
        }

        // Changed values are always set, even when the list is empty, while affected objects and
        // extra attributes are only set when non-empty.
        AuditEvent.Builder auditEventBuilder = AuditEvent.builder(AuditType.fromI18nKeys(CoverageArea.AUDIT_LOG, CoverageLevel.BASE, "audit.logging.category.comala.workflows",
                "awp.auditlog.event." + auditRecord.getEventName()).build())
                .changedValues(getChangedValues(auditRecord));
        if (!affectedObjects.isEmpty()) {
            auditEventBuilder.affectedObjects(affectedObjects);
        }
        if (!extraAttributes.isEmpty()) {
            auditEventBuilder.extraAttributes(extraAttributes);
        }
        return auditEventBuilder.build();
    }

    /**
     * Returns an empty list for a null record or a null new-value map. A null old map is treated
     * as empty, so every key in the new map is reported as added. Only keys that
     * MiscUtils.compareMaps reports as differing or as present only in the new map produce
     * entries. Keys found only in the old map produce none.
     */
    private static List<ChangedValue> getChangedValues(AuditRecord auditRecord) {
        final List<ChangedValue> changedValues = new ArrayList<>();
        if (auditRecord != null && auditRecord.getNewValues() != null) {
            final Map<String, String> oldValues = auditRecord.getOldValues() == null ? new HashMap<>() : auditRecord.getOldValues();
            final MapDifferenceResult<String, String> difference = MiscUtils.compareMaps(oldValues, auditRecord.getNewValues());

            final Map<String, Pair<String, String>> entriesDiffering = difference.getDifferingEntries();
            for (Entry<String, Pair<String, String>> entry : entriesDiffering.entrySet()) {
                final String key = entry.getKey();
                final Pair<String, String> item = entry.getValue();
                // A pair whose two sides are both null carries no change and is skipped.
                if (item.getLeft() != null || item.getRight() != null) {
                    ChangedValue changedValue = ChangedValue
                            .fromI18nKeys(key)
                            .from(ensureValueSize(item.getLeft()))
                            .to(ensureValueSize(item.getRight()))
                            .build();
                    changedValues.add(changedValue);
                }
            }

            Map<String, String> entriesOnlyOnRight = difference.getOnlyInRight();
            for (Entry<String, String> entry : entriesOnlyOnRight.entrySet()) {
                // An added key with a null value is skipped, because there is nothing to show as
                // the new value.
                if (entry.getValue() != null) {
                    ChangedValue changedValue = ChangedValue
                            .fromI18nKeys(entry.getKey())
                            .to(ensureValueSize(entry.getValue()))
                            .build();
                    changedValues.add(changedValue);
                }
            }

        }
        return changedValues;
    }

    /**
     * Keeps null and values shorter than 256 characters as they are. Longer values become their
     * first 252 characters plus "...", for example a 300-character value becomes 252 + 3 = 255
     * characters, and a value of exactly 256 is also cut to 255.
     */
    private static String ensureValueSize(String value) {
        return value == null || value.length() < 256 ? value : (value.substring(0, 252) + "...");
    }

    /**
     * Matching is by substring on the event name, and the parameter check runs first. The three
     * configuration events map to null so their description gets no attribute, and every other
     * event is labelled as a workflow template.
     */
    private String getAssociatedObjectType(AuditRecord auditRecord) {
        final String objectType;
        if (auditRecord.getEventName().contains("SpaceWorkflowParameter")) {
            objectType = comalaI18nBean.getText("audit.logging.affected.object.workflow.parameter");
        } else if (auditRecord.getEventName().contains("SpaceWorkflowStatesInitialization") ||
                   auditRecord.getEventName().contains("WorkflowConfigurationUpdated") ||
                   auditRecord.getEventName().contains("WorkflowNotificationConfigurationUpdated")) {
            objectType = null;
        } else {
            objectType = comalaI18nBean.getText("audit.logging.affected.object.workflow.template");
        }
        return objectType;
    }

    /**
     * Uses the space key as the resource name and the numeric id as a string. The base URL is read
     * from global settings on every call.
     */
    private AuditResource buildSpaceResource(Space space) {
        return AuditResource
                .builder(space.getKey(), comalaI18nBean.getText("audit.logging.affected.object.space"))
                .uri(globalSettingsManager.getGlobalSettings().getBaseUrl() + space.getUrlPath())
                .id(String.valueOf(space.getId()))
                .build();
    }

    /**
     * Same shape as the space resource, but named by the content title and linked through the
     * content's own URL path.
     */
    private AuditResource buildPageResource(ContentEntityObject content) {
        return AuditResource
                .builder(content.getTitle(), comalaI18nBean.getText("audit.logging.affected.object.page"))
                .uri(globalSettingsManager.getGlobalSettings().getBaseUrl() + content.getUrlPath())
                .id(String.valueOf(content.getId()))
                .build();
    }
}
