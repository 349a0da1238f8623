/*
 * Persists per-space upgrade progress as a JSON text property attached to the space's description
 * object, under one fixed key. Reads parse the stored JSON back into an UpgradeTaskRecord, saves
 * serialize the whole record and overwrite the property, and delete removes it. Lookup problems
 * surface as null rather than exceptions: a null space, missing description, absent property or
 * unparseable JSON all yield null, with an error logged for the last two kinds of cases.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.upgrade.accessor.entity.UpgradeTaskRecord;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SpaceUpgradeAccessorImpl implements SpaceUpgradeAccessor {
    private static final Logger log = LoggerFactory.getLogger(SpaceUpgradeAccessorImpl.class);

    private final ComalaPropertiesSetManager comalaPropertiesSetManager;
    /**
     * Single property key shared by get, save and delete, so all three act on the same stored
     * record.
     */
    private static final String UPGRADE_PRE_CHECK_KEY = "com.brineren.upgrade.pre-check";

    private final ObjectMapper objectMapper;

    public SpaceUpgradeAccessorImpl(ComalaPropertiesSetManager comalaPropertiesSetManager) {
        this.comalaPropertiesSetManager = comalaPropertiesSetManager;

        objectMapper = new ObjectMapper();
        // Null fields are left out of the JSON, so a record saved with only status set stores just
        // that field and reads back with the rest null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public UpgradeTaskRecord getSpaceUpgradeRecord(final Space space) {
        return getUpgradeRecord(space, UPGRADE_PRE_CHECK_KEY);
    }

    @Override
    public UpgradeTaskRecord saveSpaceUpgradeRecord(Space space, UpgradeTaskRecord upgradeTaskRecord) {
        return saveUpgradeRecord(space, upgradeTaskRecord, UPGRADE_PRE_CHECK_KEY);
    }

    @Override
    public void deleteSpaceUpgradeRecord(final Space space) {
        if (space != null) {
            // Removal targets the same description-level property that getUpgradeRecord reads, so
            // a later get finds nothing to parse.
            comalaPropertiesSetManager.removeProperty(space.getDescription(), UPGRADE_PRE_CHECK_KEY);
        }
    }

    private UpgradeTaskRecord getUpgradeRecord(final Space space, final String upgradeKey) {
        UpgradeTaskRecord upgradeTaskRecord = null;
        if (space != null) {
            // Only the read path checks for a missing description; it logs and returns null
            // instead of querying the property store.
            if (space.getDescription() == null) {
                log.error("There is no space description object for space: " + space.getKey());
            } else {
                String preCheckStr = comalaPropertiesSetManager.getTextProperty(space.getDescription(), upgradeKey);
                if (preCheckStr != null) {
                    upgradeTaskRecord = parsePreCheckContentProperty(preCheckStr);
                }
            }
        }
        return upgradeTaskRecord;
    }

    private UpgradeTaskRecord saveUpgradeRecord(final Space space, final UpgradeTaskRecord upgradeTaskRecord, final String upgradeKey) {
        if (space != null) {
            try {
                comalaPropertiesSetManager.setTextProperty(
                        space.getDescription(),
                        upgradeKey,
                        objectMapper.writeValueAsString(upgradeTaskRecord));
                // The caller's own object is returned on success, so null signals that nothing was
                // written.
                return upgradeTaskRecord;
            } catch (IOException e) {
                log.error("Error saving pre-check key for space:" + space.getKey());
                return null;
            }
        } else {
            return null;
        }
    }


    private UpgradeTaskRecord parsePreCheckContentProperty(String preCheckProperty) {
        try {
            return objectMapper.readValue(preCheckProperty, UpgradeTaskRecord.class);
        } catch (IOException e) {
            log.error("Error parsing pre-check key:" + preCheckProperty);
            return null;
        }
    }

}
