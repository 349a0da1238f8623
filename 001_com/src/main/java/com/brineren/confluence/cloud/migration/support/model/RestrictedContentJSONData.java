/*
 * Wraps prebuilt restricted-content JSON text as SupportData, built with Lombok. It has a fixed
 * file name and the same log label as the CSV variant.
 */
package com.brineren.confluence.cloud.migration.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RestrictedContentJSONData implements SupportData {

    private String json;

    @Override
    public String getLogClassName() {
        return "migration restricted content";
    }

    @Override
    public String getFilename() {
        return "restricted_content.json";
    }
}
