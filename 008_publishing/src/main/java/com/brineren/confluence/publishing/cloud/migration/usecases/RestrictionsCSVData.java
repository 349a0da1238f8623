/*
 * Turns a list of content restriction records into the CSV file for the restrictions pre-flight
 * check, with one row per content item. Records are grouped by space key, content id and title.
 * Each group is then folded into deduplicated sets of view and edit users and groups plus an
 * inherited flag.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.migration.app.check.CsvFileContent;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CSVData;
import com.brineren.confluence.publishing.content.entity.ContentRestrictionRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class RestrictionsCSVData implements CSVData {

    @Override
    public <T> CsvFileContent generate(T content) {
        // The generic parameter is cast unchecked, so callers must pass a List of
        // ContentRestrictionRecord.
        List<ContentRestrictionRecord> restrictionRecords = (List) content;

        List<String> headers = new ArrayList<>();
        // Headers come from eight localised keys suffixed 1 to 8. Their order must match the eight
        // cells added per row below: content id, space key, title, edit groups, edit users, view
        // groups, view users, inherited.
        for (int i = 1; i <= 8; i++) {
            headers.add(ConfluenceActionSupport.getTextStatic("brineren.migration.preflight.check.restrictions.csv.header" + i));
        }

        final CsvFileContent csvFileContent = new CsvFileContent(headers);

        // groupingBy collects into hash maps by default, so row order follows neither the input
        // nor any sort. Each distinct (space key, content id, title) triple becomes exactly one
        // row.
        Map<String, Map<Long, Map<String, List<ContentRestrictionRecord>>>> groupByContent = restrictionRecords
                .stream()
                .collect(Collectors.groupingBy(ContentRestrictionRecord::getSpaceKey,
                        Collectors.groupingBy(ContentRestrictionRecord::getContentId, Collectors.groupingBy(ContentRestrictionRecord::getTitle))));

        groupByContent.forEach((spaceKey, contents) -> {
            contents.forEach((contentId, titles) -> {
                titles.forEach((titleKey, restrictions) -> {
                    Set<String> viewUsers = new HashSet<>();
                    Set<String> viewGroups = new HashSet<>();
                    Set<String> editUsers = new HashSet<>();
                    Set<String> editGroups = new HashSet<>();
                    // The flag is overwritten on every record, so the row shows the value of the
                    // last record in the group.
                    boolean inheritedRestrictions = false;
                    for (ContentRestrictionRecord restriction : restrictions) {
                        inheritedRestrictions = restriction.isInheritedRestrictions();
                        // Only the exact, case-sensitive values "View" and "Edit" fill the sets.
                        // Other or null permission types still set the inherited flag, because
                        // that assignment runs first. A record carrying both a username and a
                        // group name adds to both sets.
                        if (restriction.getPermissionType() != null) {
                            switch (restriction.getPermissionType()) {
                                case "View":
                                    if (restriction.getUsername() != null) {
                                        viewUsers.add(restriction.getUsername());
                                    }
                                    if (restriction.getGroupName() != null) {
                                        viewGroups.add(restriction.getGroupName());
                                    }
                                    break;
                                case "Edit":
                                    if (restriction.getUsername() != null) {
                                        editUsers.add(restriction.getUsername());
                                    }
                                    if (restriction.getGroupName() != null) {
                                        editGroups.add(restriction.getGroupName());
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Sets drop duplicate names, and an empty set joins to an empty cell. Example:
                    // records (View, user a), (View, user a), (Edit, group g) give view users "a",
                    // edit groups "g" and blank edit users and view groups.
                    csvFileContent
                            .addRow(Arrays.asList(contentId.toString(), spaceKey, titleKey, String.join(", ", editGroups),
                                    String.join(", ", editUsers), String.join(", ", viewGroups),
                                    String.join(", ", viewUsers), String.valueOf(inheritedRestrictions)));
                });
            });
        });

        return csvFileContent;
    }
}
