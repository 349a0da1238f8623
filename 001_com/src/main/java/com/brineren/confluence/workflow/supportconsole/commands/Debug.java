/*
 * Writes DebugData to a single file in the base folder, named by the data itself and rendered with
 * the debug template.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.DebugData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class Debug extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/debug.vm";

    public Debug(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Null or any other SupportData type fails this check, so the call returns without writing
        // or logging anything.
        if (data instanceof DebugData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
