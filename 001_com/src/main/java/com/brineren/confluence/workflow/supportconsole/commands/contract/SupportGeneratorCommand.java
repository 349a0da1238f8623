/*
 * Contract for commands that write one kind of support data as files under a given base folder.
 */
package com.brineren.confluence.workflow.supportconsole.commands.contract;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Path;

public interface SupportGeneratorCommand {

    void generateSupportFile(SupportData data, Path baseFolder);
}
