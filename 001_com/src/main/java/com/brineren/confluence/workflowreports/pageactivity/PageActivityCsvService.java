package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

/**
 * Turns a page's activity entries into CSV file text using the given config.
 */
public interface PageActivityCsvService<T> {

    String getPageActivityFileContent(List<T> pageActivityEntries, AbstractPage page,
            PageActivityCsvConfig pageActivityCsvConfig);

    /**
     * With the default config: the user's locale, and entries of every version.
     */
    default String getPageActivityFileContent(List<T> pageActivityEntries, AbstractPage page) {
        return getPageActivityFileContent(pageActivityEntries, page, PageActivityCsvConfig.builder().build());
    }
}
