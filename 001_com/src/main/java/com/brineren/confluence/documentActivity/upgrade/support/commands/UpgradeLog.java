/*
 * Support console command that writes the upgrade log support file. It renders its template
 * through the base class helper, and only for UpgradeLogData. Other SupportData types are ignored,
 * so only matching data produces a file.
 */
package com.brineren.confluence.documentActivity.upgrade.support.commands;

import com.brineren.confluence.documentActivity.upgrade.support.model.UpgradeLogData;
import com.brineren.confluence.workflow.supportconsole.commands.AbstractSupportGeneratorCommandImplementation;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public class UpgradeLog extends AbstractSupportGeneratorCommandImplementation {

    private static final String TEMPLATE_PATH = "templates/upgradesupport/upgradeLogs.vm";

    public UpgradeLog(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        // The template reads the log data's formatted messages, so only that type can be rendered.
        if (data instanceof UpgradeLogData)
            basicGenerateSupportFile(data, baseFolder, TEMPLATE_PATH);
    }
}
