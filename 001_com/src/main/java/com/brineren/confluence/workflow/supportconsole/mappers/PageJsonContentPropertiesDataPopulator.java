/*
 * Gathers a page's JSON content properties for a support console report. It asks
 * ContentPropertyService once for each key from JsonContentPropertiesKeys.getAllJsonCPs(), always
 * using the target page's content id. Each property found is copied as its key plus the string
 * form of its value. Keys the page does not carry are skipped, so the list may be empty.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.PageJsonContentPropertiesListData;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("jsonContenPropertiesDataPopulator")
public class PageJsonContentPropertiesDataPopulator implements SupportConsoleReportDataPopulator<PageJsonContentPropertiesListData, AbstractPage> {

    private final ContentPropertyService contentPropertyService;

    public PageJsonContentPropertiesDataPopulator(@ComponentImport ContentPropertyService contentPropertyService) {
        this.contentPropertyService = contentPropertyService;
    }

    @Override
    public PageJsonContentPropertiesListData populateForTarget(AbstractPage target) {
        List<PageJsonContentPropertiesListData.ContentProperty> pageContentProperties = new ArrayList<>();
        // Only the keys in this list are looked up, so properties stored under any other key never
        // appear in the report.
        for (String key : JsonContentPropertiesKeys.getAllJsonCPs()) {
            JsonContentProperty jsonContentProperty = this.contentPropertyService
                    .find()
                    .withContentId(target.getContentId())
                    .withPropertyKey(key)
                    .fetchOrNull();
            // fetchOrNull gives null for a key the page lacks, and that key then adds no entry
            // instead of failing the whole report.
            if (jsonContentProperty != null) {
                PageJsonContentPropertiesListData.ContentProperty contentProperty =
                        new PageJsonContentPropertiesListData.ContentProperty(
                                jsonContentProperty.getKey(), jsonContentProperty.getValue().toString());
                pageContentProperties.add(contentProperty);
            }
        }

        return new PageJsonContentPropertiesListData(pageContentProperties);
    }
}
