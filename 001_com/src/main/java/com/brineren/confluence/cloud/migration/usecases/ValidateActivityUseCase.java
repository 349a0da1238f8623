/*
 * Checks that a page's activity history, rendered from the new activity model, matches the history
 * built from the existing activity report. Two differently qualified PageActivityCsvService beans
 * render both sides to CSV text with the same config, so the check is a plain string equality.
 * Localized state-change reasons for space initialisation and admin override are first stripped
 * from the existing report's text. When the texts differ, the differing tail and the common prefix
 * are logged, and the returned boolean tells the caller whether they matched.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePageActivity;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ValidateActivityUseCase implements ValidatePageActivity {
    private static final Logger log = LoggerFactory.getLogger(ValidateActivityUseCase.class);

    private final ActivityManager activityManager;
    private final PageActivityCsvService pageActivityCsvService;
    private final PageActivityCsvService docActivityCSVService;
    private final ComalaI18nBean comalaI18nBean;

    public ValidateActivityUseCase(
            ActivityManager activityManager,
            @Qualifier(value = "pageActivityCsvService") PageActivityCsvService pageActivityCsvService,
            @Qualifier(value = "docActivityCsvService") PageActivityCsvService docActivityCSVService,
            ComalaI18nBean comalaI18nBean) {
        this.activityManager = activityManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.docActivityCSVService = docActivityCSVService;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public boolean validateActivity(AbstractPage page, List<Activity> activities, boolean onlyCurrentActivity) {
        ActivityReportOptions exportOptions = new ActivityReportOptions(
                false, false,
                false, false,
                false, false,
                Integer.MAX_VALUE);
        List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReportForMigration(page, exportOptions);
        final String currentReportEntries;
        // With onlyCurrentActivity set, only the first report entry is rendered; an empty report
        // is passed on unchanged, because subList(0, 1) would throw on an empty list.
        if (onlyCurrentActivity){
            currentReportEntries = pageActivityCsvService.getPageActivityFileContent(
                    !activityReportEntries.isEmpty() ? activityReportEntries.subList(0, 1) : activityReportEntries, page,
                    PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        } else {
            currentReportEntries = pageActivityCsvService.getPageActivityFileContent(activityReportEntries, page,
                    PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        }

        // The new model's activities use the same config, skipping other versions and formatting
        // with Locale.UK, so both texts are rendered alike before comparison.
        String newReportModelEntries = docActivityCSVService.getPageActivityFileContent(activities, page,
                PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        String initialisationOverride = getStateInitialisationOverrideText();
        String adminOverride = getStateAdminOverrideText();

        // Remove the initialisation and admin override text from the current entries
        String reportEntries = currentReportEntries;
        // String.replace removes every occurrence of the reason text, e.g. "Approved (reason)"
        // becomes "Approved", so these reasons do not count as differences.
        if (reportEntries.contains(initialisationOverride)) {
            reportEntries = reportEntries.replace(initialisationOverride, "");
        }
        if (reportEntries.contains(adminOverride)) {
            reportEntries = reportEntries.replace(adminOverride, "");
        }
        boolean areSameEntries = Objects.equals(reportEntries, newReportModelEntries);

        if (!areSameEntries) {
            // difference returns the new text from the first differing character, and
            // indexOfDifference gives that position, so the substring is the shared prefix: "abcX"
            // against "abcY" logs "Y" and then "abc".
            String diff = StringUtils.difference(reportEntries, newReportModelEntries);
            log.info("Page " + page.getTitle() + " has differences between current report entries and new activity domain entries: " + diff);
            // Log same entries common in both lists
            int index = StringUtils.indexOfDifference(reportEntries, newReportModelEntries);
            if (reportEntries != null) {
                log.info("Both reports have this content in common: " + reportEntries.substring(0, index));
            }
        }

        return areSameEntries;
    }

    private String getStateInitialisationOverrideText() {
        // Builds the exact " (reason)" form, from the localized space-initialisation reason, that
        // is searched for and removed from the existing report text.
        return " (" + comalaI18nBean.getText("com.brineren.workflows.stateChangeReason.spaceInitialise") + ")";
    }

    private String getStateAdminOverrideText() {
        // Same " (reason)" form for the localized admin-override reason, also removed before
        // comparison.
        return " (" + comalaI18nBean.getText("com.brineren.workflows.stateChangeReason.adminOverride") + ")";
    }
}
