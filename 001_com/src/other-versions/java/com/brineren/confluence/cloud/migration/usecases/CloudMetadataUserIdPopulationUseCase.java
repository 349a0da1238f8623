/*
 * Maps usernames in workflow parameter metadata of the user type to cloud ids and leaves other
 * metadata types untouched. Each username, or each comma-separated entry, is resolved to a server
 * user through the user accessor. The user's key, after the user namespace prefix, is the mapping
 * lookup key. A name that matches no user, or has no mapping, is kept unchanged.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;

import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cloudMetadataUserIdPopulationUseCase")
public class CloudMetadataUserIdPopulationUseCase implements CloudPopulationData<Metadata> {
    private final UserAccessor userAccessor;

    public CloudMetadataUserIdPopulationUseCase(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public Metadata populateCloudData(Metadata metadata, Map<String, String> userMappings) {
        if (Metadata.ContentType.WORKFLOW_PARAMETER_USER.equals(metadata.getType())) {
            String value = metadata.getValue();
            // List entries are trimmed and rejoined with bare commas, while a single value is
            // resolved exactly as stored.
            if (value.contains(",")) { // Check if there are commas in the value
                String[] usernames = value.split(",");
                StringBuilder result = new StringBuilder();

                for (int i = 0; i < usernames.length; i++) {
                    String username = usernames[i].trim();
                    String processedUsername = processUsername(username, userMappings);
                    result.append(processedUsername);

                    if (i < usernames.length - 1) {
                        result.append(","); // Add comma between usernames except the last one
                    }
                }
                metadata.setValue(result.toString());
            } else {
                // Handle single username
                String processedUsername = processUsername(value, userMappings);
                metadata.setValue(processedUsername);
            }
        }
        return metadata;
    }

    private String processUsername(String username, Map<String, String> userMappings) {
        // The lookup is by username, but the mapping is keyed by user key, so only names that
        // resolve to an existing user can be mapped.
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (Objects.nonNull(user)) {
            // For example, "jdoe" whose user key is "k1" is looked up under the user prefix plus
            // "k1", and the mapped value replaces "jdoe".
            String userKey = MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue();
            if (userMappings.containsKey(userKey)) {
                return userMappings.get(userKey);
            }
        }
        // If no mapping is found, return the original username
        return username;
    }
}
