package com.brineren.confluence.workflowreports.pageactivity;

import java.util.Locale;

import lombok.Builder;
import lombok.Getter;

/**
 * How a page activity CSV is written: the locale of its texts (null: the user's) and whether
 * entries of other page versions are skipped.
 */
@Getter
@Builder
public class PageActivityCsvConfig {
    private final boolean skipOtherVersion;
    private final Locale locale;
}
