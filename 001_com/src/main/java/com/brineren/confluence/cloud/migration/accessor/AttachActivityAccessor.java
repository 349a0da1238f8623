/*
 * Persists the attach-activity migration task record for a space as JSON in Bandana, under one of
 * two keys chosen by isPerSpace, so per-page and per-space runs keep separate status. Reads that
 * find nothing or cannot parse fall back to a new record in the NOT_RUN state, so callers get a
 * status to show rather than an empty result.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.tasks.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.MigrationTaskRecord;
import com.brineren.confluence.cloud.migration.tasks.MigrationTaskStatus;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachActivityAccessor implements CloudMigrationAccessor {
    private static final Logger log = LoggerFactory.getLogger(AttachActivityAccessor.class);
    private static final String ATTACH_CSV_KEY_PER_PAGE = "com.brineren.workflows.attach.csv";
    private static final String ATTACH_CSV_KEY_PER_SPACE = "com.brineren.workflows.attach.csv.per.space";
    private final ObjectMapper objectMapper;
    private final BandanaManager bandanaManager;

    public AttachActivityAccessor(@ComponentImport BandanaManager bandanaManager) {
        this.objectMapper = new ObjectMapper();
        // Null fields are left out of the stored JSON, and fields missing on read keep the values
        // a new record starts with.
        this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        this.bandanaManager = bandanaManager;
    }

    @Override
    public MigrationTaskRecord getMigrationTaskStatus(String spaceKey, boolean isPerSpace) {
        String val = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey),
                isPerSpace ? ATTACH_CSV_KEY_PER_SPACE : ATTACH_CSV_KEY_PER_PAGE);
        if (val != null && !val.isEmpty()) {
            try {
                // Whatever subtype was stored, reads always map the JSON onto
                // AttachActivityTaskRecord.
                return this.objectMapper.readValue(val, AttachActivityTaskRecord.class);
            } catch (IOException e) {
                log.error("Error deserialising AttachActivityTaskRecord", e);
            }
        }
        AttachActivityTaskRecord record = new AttachActivityTaskRecord();
        // Covers an absent key, an empty value and a parse failure logged above.
        record.setStatus(MigrationTaskStatus.NOT_RUN);
        return record;
    }

    @Override
    public void setMigrationTaskStatus(String spaceKey, MigrationTaskRecord status, boolean isPerSpace) {
        try {
            this.bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey),
                    isPerSpace ? ATTACH_CSV_KEY_PER_SPACE : ATTACH_CSV_KEY_PER_PAGE,
                    this.objectMapper.writeValueAsString(status));
        } catch (IOException e) {
            // On a serialisation failure nothing is written, so the previously stored value stays
            // in place.
            log.error("Error serialising AttachActivityTaskRecord", e);
        }

    }
}
