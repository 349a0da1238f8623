/*
 * Writes a PageJsonContentPropertiesListData object as one file under the base folder, rendered
 * with the JSON content properties template; other data types are ignored.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.PageJsonContentPropertiesListData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class PageJsonContentProperties extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/jsonContentProperties.vm";

    public PageJsonContentProperties(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // The list object is rendered as a whole into one file, not one file per entry as the
        // workflow markup command does.
        if (data instanceof PageJsonContentPropertiesListData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
