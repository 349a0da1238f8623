/*
 * Reads and writes a space's upgrade pre-check record as JSON text, stored under one fixed
 * property key on the space's description object. Reading fetches the text and parses it into a
 * PreCheckRecord. Writing serializes the record and stores it back. Each failure is logged and
 * returned as null, and a null space also gives null.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.PreCheckRecord;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Implementation of the {@link SpacePreCheckAccessor}
 */
@Slf4j public class SpacePreCheckAccessorImpl implements SpacePreCheckAccessor {

    private final ComalaPropertiesSetManager comalaPropertiesSetManager;
    private static final String UPGRADE_PRE_CHECK_KEY = "com.brineren.upgrade.pre-check";
    private final ObjectMapper objectMapper;

    public SpacePreCheckAccessorImpl(ComalaPropertiesSetManager comalaPropertiesSetManager) {
        this.comalaPropertiesSetManager = comalaPropertiesSetManager;
        objectMapper = new ObjectMapper();
        // Null fields are left out of the stored JSON, so any field unset when saved reads back as
        // null.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    @Override
    public PreCheckRecord getSpacePreCheck(Space space) {
        PreCheckRecord preCheckRecord = null;

        // A missing description is logged and yields null; a space with no stored record also
        // yields null, but without a log entry.
        if (space != null && space.getDescription() == null) {
            log.error("There is no space description object for space: " + space.getKey());
            return null;
        }

        if (space != null && space.getDescription() != null) {
            String preCheckStr = comalaPropertiesSetManager.getTextProperty(space.getDescription(), UPGRADE_PRE_CHECK_KEY);
            if (preCheckStr != null) {
                preCheckRecord = parsePreCheckContentProperty(preCheckStr);
            }
        }

        return preCheckRecord;
    }

    @Override
    public PreCheckRecord saveSpacePreCheck(Space space, PreCheckRecord preCheckRecord) {
        if (space != null) {
            try {
                comalaPropertiesSetManager.setTextProperty(space.getDescription(),
                        UPGRADE_PRE_CHECK_KEY, objectMapper.writeValueAsString(preCheckRecord));
                // Returns the same record it was given, so callers can tell success (non-null)
                // from a serialization failure (null).
                return preCheckRecord;
            } catch (IOException e) {
                log.error("Error saving pre-check key for space:" + space.getKey());
                return null;
            }
        }
        return null;
    }

    private PreCheckRecord parsePreCheckContentProperty(String preCheckProperty) {
        try {
            return objectMapper.readValue(preCheckProperty, PreCheckRecord.class);
        } catch (IOException e) {
            log.error("Error parsing pre-check key:" + preCheckProperty);
            return null;
        }
    }



}
