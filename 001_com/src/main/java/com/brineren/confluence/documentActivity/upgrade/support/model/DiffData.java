package com.brineren.confluence.documentActivity.upgrade.support.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * Holds the differences between the legacy and the new page activity CSV, written as diff.txt.
 */
@Data
@Builder
public class DiffData implements SupportData {
    private String content;

    @Override
    public String getLogClassName() {
        return "diff";
    }

    @Override
    public String getFilename() {
        return "diff.txt";
    }
}
