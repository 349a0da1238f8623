/*
 * Checks that newly generated document activity matches a page's existing activity report by
 * rendering both as CSV text and comparing them. validate drops closing and final-approval entries
 * from the new list, loads the report from ActivityManager, and renders each side with its own CSV
 * service under the same config. It then compares the two with CSVComparator. On a mismatch with
 * debug enabled it also writes both CSVs, the diff and the page's debug data into a support
 * folder.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.ActionType.Subtype;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.upgrade.support.commands.Diff;
import com.brineren.confluence.documentActivity.upgrade.support.commands.DocActivityCSV;
import com.brineren.confluence.documentActivity.upgrade.support.commands.PageActivityCSV;
import com.brineren.confluence.documentActivity.upgrade.support.model.DiffData;
import com.brineren.confluence.documentActivity.upgrade.support.model.DocActivityCSVData;
import com.brineren.confluence.documentActivity.upgrade.support.model.PageActivityCSVData;
import com.brineren.confluence.documentActivity.upgrade.utils.CSVComparator;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.workflow.supportconsole.commands.Debug;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;
import com.brineren.workflow.WorkflowException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ValidateDocumentActivityUseCase implements ValidateDocumentActivity {
    private static final Logger log = LoggerFactory.getLogger(ValidateDocumentActivityUseCase.class);

    private final ActivityManager activityManager;
    private final PageActivityCsvService<ActivityReportEntry> pageActivityCsvService;
    private final PageActivityCsvService<Activity> docActivityCsvService;
    private final SupportConsoleReportDataPopulator<SupportData, AbstractPage> debugDataPopulator;
    private final DocActivityCSV docActivityCSV;
    private final PageActivityCSV pageActivityCSV;
    private final Diff diff;
    private final Debug debug;

    /**
     * The four support-file writers are built here and share the one SupportPresenter; the two CSV
     * services are selected by Spring qualifier because both beans have the PageActivityCsvService
     * type.
     */
    public ValidateDocumentActivityUseCase(ActivityManager activityManager, @Qualifier("pageActivityCsvService") PageActivityCsvService<ActivityReportEntry> pageActivityCsvService, @Qualifier("docActivityCsvService") PageActivityCsvService<Activity> docActivityCsvService, @Qualifier("debugDataPopulator") SupportConsoleReportDataPopulator debugDataPopulator, SupportPresenter templateFileLayoutHelper) {
        this.activityManager = activityManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.docActivityCsvService = docActivityCsvService;
        this.debugDataPopulator = debugDataPopulator;
        this.docActivityCSV = new DocActivityCSV(templateFileLayoutHelper);
        this.pageActivityCSV = new PageActivityCSV(templateFileLayoutHelper);
        this.diff = new Diff(templateFileLayoutHelper);
        this.debug = new Debug(templateFileLayoutHelper);
    }

    @Override
    public boolean validate(AbstractPage content, List<Activity> activityList, boolean isDebugEnabled, Path baseFolder) throws Exception {
        // A null page is logged and counted as a failed validation instead of being thrown.
        if (content == null) {
            log.error("Can not validate document activity entries of a non existing page");
            return false;
        }
        // Rebinds the parameter to a filtered copy, leaving the caller's list unchanged;
        // STATE_CLOSED, APPROVAL_FULLY_APPROVED and APPROVAL_FULLY_REJECTED entries take no part
        // in the comparison.
        activityList = activityList.stream().filter(act -> !Subtype.STATE_CLOSED.equals(act.getAction().getActionType().getSubtype())
                && !Subtype.APPROVAL_FULLY_APPROVED.equals(act.getAction().getActionType().getSubtype())
                && !Subtype.APPROVAL_FULLY_REJECTED.equals(act.getAction().getActionType().getSubtype()))
                .collect(Collectors.toList());
        ActivityReportOptions exportOptions = new ActivityReportOptions(false, true, true, false, false, false, Integer.MAX_VALUE);
        List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(content, exportOptions);
        // Both sides use the same config, skipping other versions and formatting with Locale.UK,
        // so locale-dependent formatting is the same in both texts.
        String newCSVEntries = docActivityCsvService.getPageActivityFileContent(activityList, content, PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        String oldCSVEntries = pageActivityCsvService.getPageActivityFileContent(activityReportEntries, content, PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        // An empty difference string means the two CSVs match.
        String difference = CSVComparator.compare(oldCSVEntries, newCSVEntries);
        // With debug disabled a mismatch just returns false; with it enabled the files are written
        // first, and an error while writing them propagates as an exception instead of a false
        // result.
        if (!difference.isEmpty() && isDebugEnabled) {
            generateLogFiles(content, baseFolder, newCSVEntries, oldCSVEntries, difference);
            return false;
        }
        return difference.isEmpty();
    }

    private void generateLogFiles(AbstractPage content, Path baseFolder, String newCSV, String oldCSV, String difference) throws WorkflowException, IOException {
        // The folder is created before any of the four files is written into it, and the first
        // writer that throws stops the ones after it.
        SupportPackageFile.generateFolder(baseFolder);
        docActivityCSV.generateSupportFile(DocActivityCSVData.builder().csv(newCSV).build(), baseFolder);
        pageActivityCSV.generateSupportFile(PageActivityCSVData.builder().csv(oldCSV).build(), baseFolder);
        diff.generateSupportFile(DiffData.builder().content(difference).build(), baseFolder);
        debug.generateSupportFile(debugDataPopulator.populateForTarget(content), baseFolder);
    }
}
