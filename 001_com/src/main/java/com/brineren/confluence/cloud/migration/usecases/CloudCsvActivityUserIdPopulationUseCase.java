/*
 * Rewrites a CSV activity entry so that its main user, its contributors and the users in its
 * description hold cloud account ids instead of server user ids. Every id goes through the same
 * lookup: the mapping key is the user namespace prefix plus the server id, and an id with no
 * mapping stays as it is.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.migration.csvactivity.CsvActivity;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.MigrationNamesSpaces;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cloudCsvActivityUserIdPopulationUseCase")
public class CloudCsvActivityUserIdPopulationUseCase implements CloudPopulationData<CsvActivity> {

    /**
     * Replaces the server user ids of the csv activity entry with the cloud
     * account ids from the mapping table. Ids without a mapping are kept.
     */
    @Override
    public CsvActivity populateCloudData(CsvActivity csvActivity, Map<String, String> userMapping) {
        String user = csvActivity.getUser();
        // With no main user the entry is returned before anything else runs, so its contributors
        // and description users also keep their server ids.
        if (user == null || user.isEmpty()) {
            log.error("There is no user associated with the csv activity entry");
            return csvActivity;
        }
        csvActivity.setUser(getAccountUserId(csvActivity.getUser(), userMapping));

        // Builds a new list and installs it with the setter, so the order and the duplicates of
        // the contributors stay as they were.
        List<String> updatedContributors = csvActivity.getContributors().stream()
                .map(contributor -> getAccountUserId(contributor, userMapping))
                .collect(Collectors.toList());
        csvActivity.setContributors(updatedContributors);

        // The description object is changed in place through its setter and then set back on the
        // activity.
        CsvActivity.CsvActivityDescription csvActivityDescription = csvActivity.getDescription();
        List<String> descriptionUsers = csvActivity.getDescription().getUsers().stream()
                .map(descriptionUser -> getAccountUserId(descriptionUser, userMapping))
                .collect(Collectors.toList());
        csvActivityDescription.setUsers(descriptionUsers);
        csvActivity.setDescription(csvActivityDescription);

        return csvActivity;
    }

    private String getAccountUserId(String serverUserId, Map<String, String> userMapping) {
        // For example, with a mapping from the prefix plus "u1" to "acc-9", the id "u1" becomes
        // "acc-9" and "u2" stays "u2".
        return userMapping.getOrDefault(MigrationNamesSpaces.USERS_KEY_PREFIX + serverUserId, serverUserId);
    }

}
