/*
 * Renders PageActivityData with the page-activity template and writes it to a new file in the base
 * folder.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.PageActivityData;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class PageActivity extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/supportconsole/pageActivity.vm";

    public PageActivity(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Any other input, null included, is ignored. If the target file already exists, the base
        // class logs a warning instead of replacing it.
        if (data instanceof PageActivityData) {
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
        }
    }
}
