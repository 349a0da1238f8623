/*
 * Maps group names in workflow parameter metadata of the group type to their cloud values and
 * leaves other metadata types untouched. The value is a single group name or a comma-separated
 * list. Each name is looked up under the group namespace prefix plus the name, and unmapped names
 * are kept.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cloudMetadataGroupIdPopulationUseCase")
public class CloudMetadataGroupIdPopulationUseCase implements CloudPopulationData<Metadata> {

    @Override
    public Metadata populateCloudData(Metadata metadata, Map<String, String> groupMappings) {
        if (Metadata.ContentType.WORKFLOW_PARAMETER_GROUP.equals(metadata.getType())) {
            String value = metadata.getValue();
            // List entries are trimmed before lookup and rejoined with bare commas, so "a, b" with
            // only "a" mapped to "x" becomes "x,b". A value without commas is looked up exactly as
            // stored, without trimming.
            if (value.contains(",")) {
                String[] groupNames = value.split(",");
                StringBuilder result = new StringBuilder();

                for (int i = 0; i < groupNames.length; i++) {
                    String groupName = groupNames[i].trim();
                    String processedGroupName = processGroupName(groupName, groupMappings);
                    result.append(processedGroupName);

                    if (i < groupNames.length - 1) {
                        result.append(","); // Add comma between group names except the last one
                    }
                }
                metadata.setValue(result.toString());
            } else {
                // Handle single group name
                String processedGroupName = processGroupName(value, groupMappings);
                metadata.setValue(processedGroupName);
            }
        }
        return metadata;
    }

    private String processGroupName(String groupName, Map<String, String> groupMappings) {
        // Testing containsKey first means an unmapped name returns itself instead of null.
        if (groupMappings.containsKey(MigrationNamesSpaces.GROUP_NAME_PREFIX + groupName)) {
            return groupMappings.get(MigrationNamesSpaces.GROUP_NAME_PREFIX + groupName);
        }
        return groupName;
    }
}
