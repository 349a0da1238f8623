/*
 * Writes the migration mappings support file. It accepts only MappingsCSVData and hands that data,
 * the target folder and the mappings template path to the inherited generator.
 */
package com.brineren.confluence.cloud.migration.support.commands;

import com.brineren.confluence.cloud.migration.support.model.MappingsCSVData;
import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class MappingCSV extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/migrationsupport/mappings.vm";

    public MappingCSV(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Any other SupportData type fails this check, and so does null. In that case the call
        // returns without doing anything or raising an error.
        if (data instanceof MappingsCSVData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }

}
