/*
 * Turns DocumentActivityData into one report file under the base folder, using the
 * document-activity template; the file name comes from the data.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.DocumentActivityData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class DocumentActivity extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/documentActivity.vm";

    public DocumentActivity(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Anything that is not DocumentActivityData, null included, is skipped with no file and no
        // log entry.
        if (data instanceof DocumentActivityData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
