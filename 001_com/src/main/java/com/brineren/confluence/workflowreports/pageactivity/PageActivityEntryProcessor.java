/*
 * Contract for writing one report entry into CSV rows, plus a shared helper that turns HTML into
 * plain text.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.CSVBuilder;

import org.jsoup.Jsoup;

public interface PageActivityEntryProcessor {

    static String removeHtmlTags(String text) {
        return Jsoup.parse(text).text();
    }

    <E> void processEntry(CSVBuilder csv, AbstractPage page, E entry);
}
