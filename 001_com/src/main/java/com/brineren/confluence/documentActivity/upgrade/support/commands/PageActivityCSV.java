/*
 * Support console command that writes the page activity CSV support file. It renders its template
 * through the base class helper, and only for PageActivityCSVData. Other SupportData types are
 * passed over silently, letting one data item be offered to every command while only this one acts
 * on it.
 */
package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.PageActivityCSVData;
import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class PageActivityCSV extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/upgradesupport/pageActivityCSV.vm";

    public PageActivityCSV(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // Without this check the template would be rendered against data that lacks the fields it
        // expects.
        if (data instanceof PageActivityCSVData)
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
    }
}
