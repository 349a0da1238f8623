/*
 * Copies the target page's body, as given by getBodyAsString, into the storage format field of the
 * report data, with no lookup or change.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageStorageFormatData;

import org.springframework.stereotype.Component;

@Component("pageStorageFormatDataPopulator")
public class PageStorageFormatDataPopulator implements SupportConsoleReportDataPopulator<PageStorageFormatData, AbstractPage> {

    @Override
    public PageStorageFormatData populateForTarget(AbstractPage target) {
        return PageStorageFormatData.builder().storageFormat(target.getBodyAsString()).build();
    }
}
