/*
 * Immutable, builder-built holder for one page activity report string, which SupportData labels
 * "page activity" and names page_activity_data.csv.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class PageActivityData implements SupportData {

    @Override
    public String getLogClassName() {
        return "page activity";
    }

    @Override
    public String getFilename() {
        return "page_activity_data.csv";
    }

    String activityReport;
}
