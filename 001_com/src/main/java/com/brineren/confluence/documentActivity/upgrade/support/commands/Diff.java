/*
 * Support console command that writes the diff support file. It renders its template through the
 * base class helper, but only when handed DiffData. Any other SupportData is ignored, so the same
 * data can be offered to many commands and only the matching one writes output.
 */
package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.DiffData;
import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class Diff extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/upgradesupport/diff.vm";

    public Diff(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // The type check stands in for a dispatch table; a mismatched type produces no file and no
        // error.
        if (data instanceof DiffData)
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
    }
}
