/*
 * Produces the restricted-content CSV support file. When it receives RestrictedContentCSVData, it
 * passes the data, the base folder and its CSV template path to the inherited generator method.
 */
package com.brineren.confluence.cloud.migration.support.commands;

import com.brineren.confluence.cloud.migration.support.model.RestrictedContentCSVData;
import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class RestrictedContentCSV extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/migrationsupport/restrictedContentCSV.vm";

    public RestrictedContentCSV(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Null and every other SupportData subtype are skipped silently. This command therefore
        // renders the CSV template only for data of its own type.
        if (data instanceof RestrictedContentCSVData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
