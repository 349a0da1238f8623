/*
 * Writes SpaceConfigurationData as a single file in the base folder using the space configuration
 * template; all other data is skipped.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.SpaceConfigurationData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class SpaceConfiguration extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/spaceConfig.vm";

    public SpaceConfiguration(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Only this type or its subclasses pass. The base class joins the base folder with the
        // data's file name and writes UTF-8 text.
        if (data instanceof SpaceConfigurationData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
