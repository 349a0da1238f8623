/*
 * Shared base for the support commands: it renders a data object to text through the presenter's
 * template and writes that text as a new UTF-8 file. Subclasses choose the template and which data
 * types they accept.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.commands.contract.SupportGeneratorCommand;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSupportGeneratorCommandImplementation implements SupportGeneratorCommand {

    private static final Logger log = LoggerFactory.getLogger(AbstractSupportGeneratorCommandImplementation.class);
    protected final SupportPresenter templateFileLayoutHelper;

    public AbstractSupportGeneratorCommandImplementation(SupportPresenter templateFileLayoutHelper) {
        this.templateFileLayoutHelper = templateFileLayoutHelper;
    }

    /**
     * Builds the target path from baseFolder and the data's own file name. Any exception, an
     * existing file included, is logged as a warning and not rethrown, so the caller never sees a
     * failure.
     */
    protected void basicGenerateSupportFile(SupportData data, Path baseFolder, String template) {
        try {
            Path globalConfigFilePath = Paths.get(baseFolder.toString(), data.getFilename());
            basicWriteFile(data, globalConfigFilePath, template);
        } catch (Exception e) {
            log.warn("Cannot generate support file for " + data.getLogClassName() + " data", e);
        }
    }

    protected <T> void basicWriteFile(T data, Path path, String template) throws IOException {
        String templatedReport = templateFileLayoutHelper.toText(template, data);
        // createFile fails if the path already exists, so earlier output is never overwritten.
        // Rendering runs first, so a template error leaves no empty file behind.
        Path filePath = Files.createFile(path);
        Files.write(filePath, templatedReport.getBytes(StandardCharsets.UTF_8));
    }
}
