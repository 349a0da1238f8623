/*
 * Renders the missing-counterpart map from the pre-flight check as CSV. The map is keyed by the
 * absent space; its value pairs the selected space with its role.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.migration.app.check.CsvFileContent;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.CSVData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class SpaceCounterpartsCSVData implements CSVData {

    @Override
    public <T> CsvFileContent generate(T content) {
        Map<Space, ImmutablePair<Space, String>> counterparts = (Map)content;

        List<String> headers = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            headers.add(ConfluenceActionSupport.getTextStatic("brineren.migration.preflight.check.counterparts.csv.header" + i));
        }

        final CsvFileContent csvFileContent = new CsvFileContent(headers);

        // Each row has five cells matching the five localised headers. They are the selected
        // space's id and name, its role ("source" or "target"), then the missing space's id and
        // name.
        counterparts.forEach((missing, space) -> {
            csvFileContent.addRow(Arrays.asList(String.valueOf(space.getLeft().getId()), space.getLeft().getName(),
                    space.getRight(), String.valueOf(missing.getId()), missing.getName()));
        });

        return csvFileContent;
    }
}
