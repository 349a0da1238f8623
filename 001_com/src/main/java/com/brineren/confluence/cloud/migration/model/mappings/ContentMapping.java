/*
 * Pairs a content title with its server and cloud IDs and renders them as one comma-separated
 * line.
 */
package com.brineren.confluence.cloud.migration.model.mappings;

import lombok.Data;

@Data
public class ContentMapping {
    private String title;
    private String serverID;
    private String cloudID;

    public String toCSV(){
        return title + ", " + serverID + ", " + cloudID;
    }
}
