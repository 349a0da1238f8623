/*
 * Produces the restricted-content JSON support file. It routes RestrictedContentJSONData, together
 * with the base folder, to the inherited generator using the JSON template path.
 */
package com.brineren.confluence.cloud.migration.support.commands;

import com.brineren.confluence.cloud.migration.support.model.RestrictedContentJSONData;
import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class RestrictedContentJSON extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/migrationsupport/restrictedContentJSON.vm";

    public RestrictedContentJSON(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // The type check quietly ignores mismatched or null data. As a result, the JSON template
        // is never rendered with CSV or mapping data.
        if (data instanceof RestrictedContentJSONData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
