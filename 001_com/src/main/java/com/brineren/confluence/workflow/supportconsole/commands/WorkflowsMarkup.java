/*
 * Writes one text file per workflow in a WorkflowsDataList, rendering each entry with the markup
 * template. Active workflows go to space_workflows/active and the rest to space_workflows/disable
 * under the base folder; both folders are created before any file.
 */
package com.brineren.confluence.workflow.supportconsole.commands;

import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.model.WorkflowsDataList;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsMarkup extends AbstractSupportGeneratorCommandImplementation {

    private static final Logger log = LoggerFactory.getLogger(WorkflowsMarkup.class);

    private static final String TEMPLATE_PATH = "templates/supportconsole/workflowsMarkup.vm";

    public WorkflowsMarkup(SupportPresenter templateFileLayoutHelper) {
        super(templateFileLayoutHelper);
    }

    @Override
    public void generateSupportFile(SupportData data, Path baseFolder) {
        if (data instanceof WorkflowsDataList) {
            try {
                Path active = Paths.get(baseFolder.toString(), "space_workflows/active");
                // createDirectories also makes the missing space_workflows parent and does not
                // fail when the folder already exists.
                Files.createDirectories(active);
                Path disable = Paths.get(baseFolder.toString(), "space_workflows/disable");
                Files.createDirectories(disable);

                WorkflowsDataList workflows = (WorkflowsDataList) data;
                for (WorkflowsDataList.WorkflowsData currentMarkup : workflows.getWorkflowsDataList()) {
                    Path filePath;
                    if (currentMarkup.isActive()) {
                        // The file name is the workflow name, with path separators replaced by '_',
                        // plus ".txt", e.g. "Review" becomes active/Review.txt.
                        filePath = Paths.get(active.toString(), fileNameFor(currentMarkup.getWorkflowName()));
                    } else {
                        filePath = Paths.get(disable.toString(), fileNameFor(currentMarkup.getWorkflowName()));
                   }
                    // Each workflow entry, not the whole list, is passed to the template. A second
                    // workflow that maps to the same file name makes createFile fail.
                    basicWriteFile(currentMarkup, filePath, TEMPLATE_PATH);
                }
            } catch (Exception e) {
                // One catch covers the whole loop. The first failure stops it, files already
                // written stay, and later workflows are skipped.
                log.warn("Cannot generate support file for Active/Disabled workflows", e);
            }
        }
    }

    /**
     * String.valueOf turns a null name into "null.txt". For example, "Team/Review" becomes
     * "Team_Review.txt", so "Team/Review" and "Team_Review" map to the same file.
     */
    private static String fileNameFor(String workflowName) {
        return String.valueOf(workflowName).replace('/', '_').replace('\\', '_') + ".txt";
    }
}
