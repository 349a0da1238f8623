/*
 * Turns a page's activities into CSV text. Each public entry point returns an empty string for an
 * empty list. Otherwise it fills one StringBuilder with a localized header row and then hands each
 * remaining activity to the shared AO entry processor, which appends that activity's row. The
 * processor and its date formatter are built once in the constructor and reused for every export.
 * The only behaviour that differs between the entry points is the skipOtherVersion flag passed to
 * the processor.
 */
package com.brineren.confluence.documentActivity.reports;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.documentActivity.domain.entities.ActionType.Subtype;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvEntryProcessorAO;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the CSV export of a page's activities. It writes one header row, then one row per
 * activity (closed states and full approvals or rejections aside) through the AO entry processor.
 */
public class DocActivityCsvServiceImpl implements PageActivityCsvService<Activity> {

    /** Class logger */
    private static final Logger log = LoggerFactory.getLogger(DocActivityCsvServiceImpl.class);

    /**
     * Taken from the JVM's system property, so the header's line ending follows the platform the
     * server runs on.
     */
    protected static final String LINE_SEPARATOR = System.getProperty("line.separator");
    protected static final String COMMA = ",";

    /**
     * Every row of every export is appended by this one instance, which holds the page manager and
     * the locale-aware date formatter.
     */
    private final PageActivityCsvEntryProcessorAO aoProcessor;

    /**
     * The date formatter is built from the locale manager, so dates in the rows are formatted
     * according to locale.
     */
    public DocActivityCsvServiceImpl(final LocaleManager localeManager, final PageManager pageManager) {
        final ReportDateFormatter dateFormatter = new ReportDateFormatter(localeManager);
        this.aoProcessor = new PageActivityCsvEntryProcessorAO(pageManager, dateFormatter);
    }

    @Override
    public String getPageActivityFileContent(final List<Activity> validEntries, final AbstractPage abstractPage) {

        // An empty list returns "" with no header row, and a null list throws a
        // NullPointerException at size().
        if (validEntries.size() == 0) {
            return "";
        }

        // Same result as generateCsvFileContent, which checks for the empty case again and always
        // passes skipOtherVersion as false.
        return generateCsvFileContent(validEntries, abstractPage);
    }

    /**
     * Of the config, only skipOtherVersion is used (the texts are in the user's locale).
     */
    @Override
    public String getPageActivityFileContent(final List<Activity> validEntries, final AbstractPage abstractPage,
                                             final PageActivityCsvConfig pageActivityCsvConfig) {
        if (validEntries.size() == 0) {
            return "";
        }
        final StringBuilder csv = new StringBuilder();
        generateHeaders(csv);
        // The config must not be null, because isSkipOtherVersion is called on it directly.
        processEntries(validEntries, csv, abstractPage, pageActivityCsvConfig.isSkipOtherVersion());
        return csv.toString();
    }

    /**
     * Public variant that other code can call directly, and it never skips other versions.
     */
    public String generateCsvFileContent(final List<Activity> validEntries, final AbstractPage abstractPage) {
        if (validEntries.size() == 0) {
            return "";
        }
        final StringBuilder csv = new StringBuilder();
        generateHeaders(csv);
        processEntries(validEntries, csv, abstractPage, false);

        return csv.toString();
    }

    private void processEntries(final List<Activity> validEntries, final StringBuilder csv, final AbstractPage abstractPage, final boolean skipOtherVersion) {
        //process each view entry

        for (final Activity entry : validEntries) {
            // Closed states and full approvals or rejections have no row (the upgrade check leaves them out too)
            Subtype subtype = entry.getAction().getActionType().getSubtype();
            // The filtering happens after the emptiness check, so a list holding only filtered
            // entries, for example one STATE_CLOSED activity, yields the header row alone rather
            // than "".
            if (subtype == Subtype.STATE_CLOSED || subtype == Subtype.APPROVAL_FULLY_APPROVED || subtype == Subtype.APPROVAL_FULLY_REJECTED) continue;
            aoProcessor.processEntry(csv, abstractPage, entry, skipOtherVersion);
        }
    }

    private void generateHeaders(final StringBuilder csv) {


        // There are eight columns in this order: date, username, contributors, activity,
        // description, page version, page id and user comment, separated by seven commas;
        // reordering here changes only the header, not the rows.
        csv.append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.date.header"))
           .append(COMMA)
           .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.username.header"))
           .append(COMMA);

        csv.append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.contributors.header"))
            .append(COMMA);

        csv.append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.activity.header"))
           .append(COMMA)
           .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.description.header"))
           .append(COMMA)
           .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.pageversion.header"))
            .append(COMMA)
            .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.pageId.header"))
            .append(COMMA)
            .append(ConfluenceActionSupport.getTextStatic("com.brineren.activity.report.csvexport.usercomment.header"))
            .append(LINE_SEPARATOR);
    }
}
