/*
 * Rewrites the value of group workflow-parameter metadata so each group name becomes its cloud
 * counterpart from a mapping, and passes every other metadata type through untouched.
 * populateCloudData splits a comma list, sends each name through processGroupName and writes the
 * joined result back onto the same Metadata object, which it returns. A null metadata or a null
 * value yields null, which the processor's pipeline filters out.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "cloudMetadataGroupIdPopulationUseCase")
public class CloudMetadataGroupIdPopulationUseCase implements CloudPopulationData<Metadata> {
    private static final Logger log = LoggerFactory.getLogger(CloudMetadataGroupIdPopulationUseCase.class);

    @Override
    public Metadata populateCloudData(Metadata metadata, Map<String, String> groupMappings) {
        if (metadata == null) {
            log.warn("No metadata provided to populate cloud data");
            return null;
        }

        if (metadata.getValue() == null) {
            log.warn("Metadata {} has no value for content id {}", metadata.getName(), metadata.getContentId());
            // TODO: should be able to return metadata without value? Depending on the type of metadata
            // some values could be just an indication of some action
            // In this case we would pass a filter in the use case to exclude the null
            return null;
        }

        if (Metadata.ContentType.WORKFLOW_PARAMETER_GROUP.equals(metadata.getType())) {
            String value = metadata.getValue();
            // Names are trimmed only on the comma path, while a single value is looked up exactly
            // as stored. For example, "devs, ops" splits into "devs" and " ops", is trimmed, and
            // is written back as "X,Y" with no spaces. String.split drops trailing empty pieces,
            // so "devs," yields one name.
            if (value.contains(",")) {
                String[] groupNames = value.split(",");
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < groupNames.length; i++) {
                    String groupName = groupNames[i].trim();
                    String processedGroupName = processGroupName(groupName, groupMappings);
                    result.append(processedGroupName);
                    // Appending a comma only between names gives n names n-1 commas, so there is
                    // no trailing separator.
                    if (i < groupNames.length - 1) {
                        result.append(",");
                    }
                }
                metadata.setValue(result.toString());
            } else {
                String processedGroupName = processGroupName(value, groupMappings);
                metadata.setValue(processedGroupName);
            }
        }
        return metadata;
    }

    /**
     * Looks up the name prefixed with GROUP_NAME_PREFIX, the same form the processor puts into the
     * id set it sends when fetching group mappings. A name with no entry comes back unchanged, so
     * unmapped groups keep their server name.
     */
    private String processGroupName(String groupName, Map<String, String> groupMappings) {
        if (groupMappings.containsKey(MigrationNamesSpaces.GROUP_NAME_PREFIX + groupName)) {
            return groupMappings.get(MigrationNamesSpaces.GROUP_NAME_PREFIX + groupName);
        }
        return groupName;
    }
}
