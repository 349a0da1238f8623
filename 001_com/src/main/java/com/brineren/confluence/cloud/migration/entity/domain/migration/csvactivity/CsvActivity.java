package com.brineren.confluence.cloud.migration.entity.domain.migration.csvactivity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One row of a page's activity report as migrated: who did what, when, in which state and version.
 */
@Data
public class CsvActivity {
    private String date;
    private String user;
    private List<String> contributors = new ArrayList<>();
    private CsvActivityDescription description;
    private String state;
    private String version;
    private String comment;
    private String type;

    /**
     * The description text, whose "{0}" places stand for the listed users in order.
     */
    @Data
    public static class CsvActivityDescription {
        private String text;
        private List<String> users = new ArrayList<>();
    }
}
