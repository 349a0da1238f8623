/*
 * Rewrites the value of user workflow-parameter metadata so each username becomes the cloud value
 * mapped to that user's key, and leaves other metadata types untouched. populateCloudData splits a
 * comma list, resolves each name through processUsername and stores the joined result on the same
 * Metadata object it returns. A null metadata or a null value returns null, which the processor
 * filters out. Unlike the group variant, each lookup first resolves the username to a user through
 * UserAccessor.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "cloudMetadataUserIdPopulationUseCase")
public class CloudMetadataUserIdPopulationUseCase implements CloudPopulationData<Metadata> {
    private static final Logger log = LoggerFactory.getLogger(CloudMetadataUserIdPopulationUseCase.class);
    /**
     * Used to turn usernames into users, whose keys rather than names form the mapping lookup.
     */
    private final UserAccessor userAccessor;

    public CloudMetadataUserIdPopulationUseCase(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    @Override
    public Metadata populateCloudData(Metadata metadata, Map<String, String> userMappings) {
        if (metadata == null) {
            log.warn("No metadata provided to populate cloud data");
            return null;
        }

        if (metadata.getValue() == null) {
            log.warn("Metadata {} has no value for content id {}", metadata.getName(), metadata.getContentId());
            // TODO: should be able to the metadata without value? Depending on the type of metadata
            // some values could be just an indication of some action
            return null;
        }

        if (Metadata.ContentType.WORKFLOW_PARAMETER_USER.equals(metadata.getType())) {
            String value = metadata.getValue();
            // Only the comma path trims. For example, "anna, ben" becomes "anna" and "ben" and is
            // stored as "A,B" with no spaces. A single name is resolved exactly as stored.
            if (value.contains(",")) {
                String[] usernames = value.split(",");
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < usernames.length; i++) {
                    String username = usernames[i].trim();
                    String processedUsername = processUsername(username, userMappings);
                    result.append(processedUsername);
                    if (i < usernames.length - 1) {
                        result.append(",");
                    }
                }
                metadata.setValue(result.toString());
            } else {
                String processedUsername = processUsername(value, userMappings);
                metadata.setValue(processedUsername);
            }
        }
        return metadata;
    }

    /**
     * Builds the lookup key as USERS_KEY_PREFIX plus the user's key string, matching the ids the
     * processor collects for the user-mapping request. If the name resolves to no user, or the key
     * has no mapping, the original username is returned, so the value stays readable rather than
     * becoming empty.
     */
    private String processUsername(String username, Map<String, String> userMappings) {
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (Objects.nonNull(user)) {
            String userKey = MigrationNamesSpaces.USERS_KEY_PREFIX + user.getKey().getStringValue();
            if (userMappings.containsKey(userKey)) {
                return userMappings.get(userKey);
            }
        }
        return username;
    }
}
