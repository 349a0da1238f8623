/*
 * Wraps ready-made restricted-content CSV text as SupportData, built with Lombok, and always
 * reports restricted_content.csv as its file name.
 */
package com.brineren.confluence.cloud.migration.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RestrictedContentCSVData implements SupportData {

    private String csv;

    @Override
    public String getLogClassName() {
        return "migration restricted content";
    }

    @Override
    public String getFilename() {
        return "restricted_content.csv";
    }
}
