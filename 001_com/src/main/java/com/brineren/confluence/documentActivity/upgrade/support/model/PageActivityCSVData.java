/*
 * Support data carrying a prebuilt page activity CSV string, with a fixed file name and log label;
 * Lombok supplies its accessors and builder.
 */
package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PageActivityCSVData implements SupportData {
    private String csv;

    @Override
    public String getLogClassName() {
        return "page activity csv";
    }

    @Override
    public String getFilename() {
        return "page_activity.csv";
    }
}
