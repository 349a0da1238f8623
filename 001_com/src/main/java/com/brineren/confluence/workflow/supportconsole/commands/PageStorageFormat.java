/*
 * Renders PageStorageFormatData through the storage format template into one file under the base
 * folder, whose name the data supplies.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.PageStorageFormatData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class PageStorageFormat extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/pageStorageFormat.vm";

    public PageStorageFormat(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Unmatched types and null fall through with no effect. The base class refuses to
        // overwrite an existing file and logs a warning instead.
        if (data instanceof PageStorageFormatData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
