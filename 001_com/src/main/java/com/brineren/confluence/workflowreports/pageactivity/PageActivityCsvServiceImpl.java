/*
 * Spring component that renders the activity report entries of a page as one CSV text, delegating
 * all rows to a single legacy processor built once in the constructor. Each call stores the given
 * config on that processor, writes the header row and then the rows of every entry in list order.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.util.CSVBuilder;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("pageActivityCsvService")
public class PageActivityCsvServiceImpl implements PageActivityCsvService<ActivityReportEntry> {

    private static final Logger log = LoggerFactory.getLogger(PageActivityCsvServiceImpl.class);

    private final PageActivityCsvProcessor legacyProcessor;

    public PageActivityCsvServiceImpl(@ComponentImport LocaleManager localeManager,
            @ComponentImport PageManager pageManager, @ComponentImport I18nResolver i18nResolver) {

        // utility
        ReportDateFormatter dateFormatter = new ReportDateFormatter(localeManager);

        legacyProcessor = new PageActivityCsvEntryProcessorLegacy(pageManager, dateFormatter, i18nResolver);
    }

    @Override
    public synchronized String getPageActivityFileContent(List<ActivityReportEntry> entries, AbstractPage page,
            PageActivityCsvConfig pageActivityCsvConfig) {
        // the report config is stored on the shared processor, so calls are serialised
        legacyProcessor.setPageActivityCsvConfig(pageActivityCsvConfig);

        // An empty list returns an empty string with no header row, although the config has
        // already been stored.
        if (entries.isEmpty()) {
            return "";
        }

        final CSVBuilder csv = new CSVBuilder();

        // create the csv headers
        legacyProcessor.generateHeaders(csv);

        // Entries are passed on as Object; the processor casts each one to ActivityReportEntry.
        for (Object entry : entries) {
            legacyProcessor.processEntry(csv, page, entry);
        }
        //the processor takes care of adding the next line characters
        return csv.get();
    }

}
