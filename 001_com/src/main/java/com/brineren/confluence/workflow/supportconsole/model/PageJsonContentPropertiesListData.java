/*
 * Holds a list of key/value content properties as SupportData, labelled "Json Content Properties"
 * with file name content_properties.txt.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Data;

import java.util.List;

@Data
public class PageJsonContentPropertiesListData implements SupportData {

    @Override
    public String getLogClassName() {
        return "Json Content Properties";
    }

    @Override
    public String getFilename() {
        return "content_properties.txt";
    }

    /**
     * The constructor stores the caller's list reference as given.
     */
    private final List<ContentProperty> jsonContentPropertyList;

    public PageJsonContentPropertiesListData(List<ContentProperty> jsonContentPropertyList) {
        this.jsonContentPropertyList = jsonContentPropertyList;
    }

    /**
     * One property entry, pairing its key with its value string.
     */
    @Data
    public static class ContentProperty {
        private final String contentPropertyKey;
        private final String value;

        public ContentProperty(String contentPropertyKey, String value) {
            this.contentPropertyKey = contentPropertyKey;
            this.value = value;
        }
    }
}
