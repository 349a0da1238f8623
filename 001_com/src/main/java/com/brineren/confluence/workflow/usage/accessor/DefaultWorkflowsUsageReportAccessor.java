/*
 * Stores and loads the progress records of four usage report tasks as JSON strings in plugin
 * settings, and builds the metadata usage report straight from the database. Each record type has
 * its own settings key. A getter returns null when its key is unset or when the stored JSON cannot
 * be read, and it logs the second case. A save method turns a serialization failure into a
 * RuntimeException. One ObjectMapper, created in the constructor, handles every read and write.
 */
package com.brineren.confluence.workflow.usage.accessor;

import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.brineren.confluence.plugin.PluginSettingsService;
import com.brineren.confluence.workflow.usage.accessor.model.MetadataWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.PageWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.RestrictionsWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.SpaceWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.model.MetadataWorkflowReportEntry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowsUsageReportAccessor implements WorkflowsUsageReportAccessor {
    private static final Logger log = LoggerFactory.getLogger(DefaultWorkflowsUsageReportAccessor.class);

    /**
     * Each get and save pair must use the same key. After a key is renamed, records stored under
     * the old key are no longer read, and the getter returns null.
     */
    private static final String PAGE_WORKFLOWS_USAGE_KEY = "pageworkflowsusage";
    private static final String SPACE_WORKFLOWS_USAGE_KEY = "spaceworkflowsusage";
    private static final String RESTRICTIONS_WORKFLOWS_USAGE_KEY = "restrictionworkflowsusage";

    private static final String METADATA_WORKFLOW_USAGE_KEY = "metadataworkflowsusage";

    private final PluginSettingsService pluginSettingsService;
    private final EntityManagerProvider entityManagerProvider;
    private final ObjectMapper objectMapper;

    /**
     * The ObjectMapper is built here with default settings; it is not injected.
     */
    public DefaultWorkflowsUsageReportAccessor(PluginSettingsService pluginSettingsService, EntityManagerProvider entityManagerProvider) {
        this.pluginSettingsService = pluginSettingsService;
        this.entityManagerProvider = entityManagerProvider;
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public PageWorkflowReportTaskRecord getPageWorkflowsReportTaskRecord() {
        // A record written by savePageWorkflowsReportTaskRecord is read back into the same type.
        // Malformed JSON is logged and returns null, so callers see the same result as for an
        // unset key.
        String pageWorkflowsUsageSetting = this.pluginSettingsService.getSetting(PAGE_WORKFLOWS_USAGE_KEY);
        if (pageWorkflowsUsageSetting != null) {
            try {
                return objectMapper.readValue(pageWorkflowsUsageSetting, PageWorkflowReportTaskRecord.class);
            } catch (JsonProcessingException e) {
                log.error("Failed retrieving the PageWorkflowReportTaskRecord from the pluggingSettingsService", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public void savePageWorkflowsReportTaskRecord(PageWorkflowReportTaskRecord pageWorkflowReportTaskRecord) {
        try {
            // The record is serialized before anything is stored, so a serialization failure
            // stores nothing and reaches the caller as an unchecked exception.
            this.pluginSettingsService.addSetting(PAGE_WORKFLOWS_USAGE_KEY, objectMapper.writeValueAsString(pageWorkflowReportTaskRecord));
        } catch (JsonProcessingException e) {
            log.error("Failed saving the PageWorkflowReportTaskRecord on the pluggingSettingsService", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public SpaceWorkflowReportTaskRecord getSpaceWorkflowsReportTaskRecord() {
        String spaceWorkflowsUsageSetting = this.pluginSettingsService.getSetting(SPACE_WORKFLOWS_USAGE_KEY);
        if (spaceWorkflowsUsageSetting != null) {
            try {
                return objectMapper.readValue(spaceWorkflowsUsageSetting, SpaceWorkflowReportTaskRecord.class);
            } catch (JsonProcessingException e) {
                log.error("Failed retrieving the SpaceWorkflowReportTaskRecord from the pluggingSettingsService", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public void saveSpaceWorkflowsReportTaskRecord(SpaceWorkflowReportTaskRecord spaceWorkflowReportTaskRecord) {
        try {
            this.pluginSettingsService.addSetting(SPACE_WORKFLOWS_USAGE_KEY, objectMapper.writeValueAsString(spaceWorkflowReportTaskRecord));
        } catch (JsonProcessingException e) {
            log.error("Failed saving the SpaceWorkflowReportTaskRecord on the pluggingSettingsService", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public RestrictionsWorkflowReportTaskRecord getRestrictionsWorkflowsReportTaskRecord() {
        final String restrictionsWorkflowsUsageSetting = this.pluginSettingsService.getSetting(RESTRICTIONS_WORKFLOWS_USAGE_KEY);
        if (Objects.isNull(restrictionsWorkflowsUsageSetting)) {
            return null;
        }
        try {
            return objectMapper.readValue(restrictionsWorkflowsUsageSetting, RestrictionsWorkflowReportTaskRecord.class);
        } catch (JsonProcessingException e) {
            log.error("Failed retrieving the RestrictionsWorkflowReportTaskRecord from the pluggingSettingsService", e);
            return null;
        }
    }

    @Override
    public void saveRestrictionsWorkflowsReportTaskRecord(RestrictionsWorkflowReportTaskRecord restrictionsWorkflowReportTaskRecord) {
        try {
            this.pluginSettingsService.addSetting(RESTRICTIONS_WORKFLOWS_USAGE_KEY, objectMapper.writeValueAsString(restrictionsWorkflowReportTaskRecord));
        } catch (JsonProcessingException e) {
            log.error("Failed saving the RestrictionsWorkflowReportTaskRecord on the pluggingSettingsService", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public MetadataWorkflowReportTaskRecord getMetadataWorkflowReportTaskRecord() {
        // This getter reads the same key that saveMetadataReportTaskRecord writes, even though the
        // two method names differ.
        final String metadataWorkflowsUsageSetting = this.pluginSettingsService.getSetting(METADATA_WORKFLOW_USAGE_KEY);
        if (Objects.isNull(metadataWorkflowsUsageSetting)) {
            return null;
        }
        try {
            return objectMapper.readValue(metadataWorkflowsUsageSetting, MetadataWorkflowReportTaskRecord.class);
        } catch (JsonProcessingException e) {
            log.error("Failed retrieving the MetadataWorkflowReportTaskRecord from the pluggingSettingsService", e);
            return null;
        }
    }

    @Override
    public void saveMetadataReportTaskRecord(MetadataWorkflowReportTaskRecord metadataWorkflowReportTaskRecord) {
        try {
            this.pluginSettingsService.addSetting(METADATA_WORKFLOW_USAGE_KEY, objectMapper.writeValueAsString(metadataWorkflowReportTaskRecord));
        } catch (JsonProcessingException e) {
            log.error("Failed saving the MetadataReportTaskRecord on the pluggingSettingsService", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<MetadataWorkflowReportEntry> getMetadataWorkflowsReport() {
        // Returns one entry per matching content property, so a page with three metadata
        // properties appears three times. When no rows match, the list is empty.
        final EntityManager entityManager = entityManagerProvider.getEntityManager();
        // Joins properties, spaces and content by id and keeps only current content. It keeps keys
        // that start with metadata. but drops metadata.awpState, which has no wildcards and so
        // excludes only that exact key.
        final String METADATA_QUERY = "select space.key as key, space.name as name, content.id as contentId, content.title as contentTitle, " +
                "contentProperty.key as metadataKey, contentProperty.stringVal as stringVal, contentProperty.textVal as textVal from BucketPropertySetItem contentProperty, " +
                "Space space, ContentEntityObject content " +
                "where content.space.id = space.id and contentProperty.entityId = content.id and contentProperty.key like 'metadata.%' and contentProperty.key not like 'metadata.awpState' " +
                "and content.contentStatus = 'current'";
        TypedQuery<Tuple> query = entityManager.createQuery(METADATA_QUERY, Tuple.class);
        final List<Tuple> resultList = query.getResultList();
        // The tuples are read by the aliases in the select clause, so renaming an alias means
        // changing both places.
        return resultList.stream().map(queryRecord -> {
            // The metadata value comes from the string column and falls back to the text column
            // when the string column is null.
            final String stringVal = (String) queryRecord.get("stringVal");
            return MetadataWorkflowReportEntry.builder()
                    .spaceKey((String) queryRecord.get("key"))
                    .spaceName((String) queryRecord.get("name"))
                    .contentId((Long) queryRecord.get("contentId"))
                    .contentTitle((String) queryRecord.get("contentTitle"))
                    .metadataName((String) queryRecord.get("metadataKey"))
                    .metadataValue(Objects.nonNull(stringVal) ? stringVal : (String) queryRecord.get("textVal"))
                    .build();
        }).collect(Collectors.toList());
    }
}
