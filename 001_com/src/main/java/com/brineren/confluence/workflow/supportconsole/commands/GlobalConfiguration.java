/*
 * Writes GlobalConfigurationData as one file in the base folder, rendered through the global
 * configuration template.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.GlobalConfigurationData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class GlobalConfiguration extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/globalConfig.vm";

    public GlobalConfiguration(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Only GlobalConfigurationData is written; for null or another type the call does nothing.
        // Write errors are caught and logged by the base class, never thrown.
        if (data instanceof GlobalConfigurationData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
