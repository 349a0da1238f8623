/*
 * Keeps the metadata-export task record of a space as JSON text in a property on the space's
 * description object, stored via ComalaPropertiesSetManager under a single fixed key. Both methods
 * ignore the isPerSpace flag, so one record exists per space. Reads return null whenever the
 * space, its description, the property or a parsable value is missing, so callers must treat null
 * as no stored record.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.tasks.ExportMetadataRecord;
import com.brineren.confluence.cloud.migration.tasks.MigrationTaskRecord;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExportMetadataAccessor implements CloudMigrationAccessor {

    private static final Logger log = LoggerFactory.getLogger(ExportMetadataAccessor.class);
    private final ObjectMapper objectMapper;
    private final SpaceManager spaceManager;
    private final ComalaPropertiesSetManager comalaPropertiesSetManager;
    private static final String METADATA_EXPORT_TASK_KEY = "com.brineren.metadata.export.task";

    public ExportMetadataAccessor(@ComponentImport SpaceManager spaceManager, ComalaPropertiesSetManager comalaPropertiesSetManager) {
        this.spaceManager = spaceManager;
        this.comalaPropertiesSetManager = comalaPropertiesSetManager;
        this.objectMapper = new ObjectMapper();
        this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public MigrationTaskRecord getMigrationTaskStatus(String spaceKey, boolean isPerSpace) {

        // The space key is resolved on every call, so an unknown key yields null rather than an
        // exception.
        Space space = spaceManager.getSpace(spaceKey);

        if(space == null) {
            log.warn("There is no space for space key: " + spaceKey);
            return null;
        }

        // A space without a description object has nowhere to hold the property, so the read logs
        // and falls through to null.
        if(space.getDescription() == null) {
            log.warn("There is no space description object for space: " + space.getKey());
        }
        else {
            // read the stored export metadata task record
            String preCheckStr = comalaPropertiesSetManager.getTextProperty(space.getDescription(), METADATA_EXPORT_TASK_KEY);
            if (preCheckStr != null) {
                return parseExportMetadataTaskRecord(preCheckStr);
            }
        }

        return null;
    }

    @Override
    public void setMigrationTaskStatus(String spaceKey, MigrationTaskRecord migrationTaskRecord, boolean isPerSpace) {
        Space space = spaceManager.getSpace(spaceKey);

        if(space != null) {
            try {
                // Serialised with null fields left out, and an unknown space key makes the call do
                // nothing, with no log.
                comalaPropertiesSetManager.setTextProperty(space.getDescription(), METADATA_EXPORT_TASK_KEY,
                    objectMapper.writeValueAsString(migrationTaskRecord) );
            } catch (IOException e) {
                log.error("Error saving export metadata task record for space {}", space.getKey());
            }
        }
    }

    /**
     * Parse failures are logged with the raw text and turned into null, which matches the
     * missing-record result of getMigrationTaskStatus.
     */
    private MigrationTaskRecord parseExportMetadataTaskRecord(String exportMetadataRecord) {

        try {
            return objectMapper.readValue(exportMetadataRecord, ExportMetadataRecord.class);
        } catch (IOException e) {
            log.error("Error parsing export metadata task record:" + exportMetadataRecord);
            return null;
        }
    }
}
