/*
 * Immutable, builder-built holder for one document activity report string, which SupportData
 * labels "document activity" and names document_activity_data.csv.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class DocumentActivityData implements SupportData {

    @Override
    public String getLogClassName() {
        return "document activity";
    }

    @Override
    public String getFilename() {
        return "document_activity_data.csv";
    }

    String activityReport;
}
