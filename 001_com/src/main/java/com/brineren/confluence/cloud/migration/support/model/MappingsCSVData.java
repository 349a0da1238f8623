/*
 * Carries one transfer's content mappings for the mappings support file, with Lombok supplying
 * accessors and a builder. getMappingsIDs turns each mapping into a CSV row of title, server ID
 * and cloud ID.
 */
package com.brineren.confluence.cloud.migration.support.model;

import com.brineren.confluence.cloud.migration.model.mappings.ContentMapping;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Data;

import java.time.Instant;
import java.util.List;

@Data
@Builder
public class MappingsCSVData implements SupportData {

    private List<ContentMapping> mappings;
    private String fileName;
    private String migrationName;
    private String transferId;

    @Override
    public String getLogClassName() {
        return "migration mappings csv";
    }

    @Override
    public String getFilename() {
        // Reads the clock on every call, so repeated calls return different names. For example,
        // migration "m1" and transfer "t7" at millis 1000 give "m1_t7_1000.csv".
        return this.migrationName + "_" + this.transferId + "_" + Instant.now().toEpochMilli() + ".csv";
    }

    public String getMappingsIDs() {
        CSVBuilder csv = new CSVBuilder();

        this.getMappings().forEach((p)-> {
            csv.addCell(p.getTitle());
            csv.addCell(p.getServerID());
            csv.addCell(p.getCloudID());
            csv.newLine();
        });

        return csv.get();
    }

}
