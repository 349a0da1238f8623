/*
 * Plugin module descriptor that turns the text of a checklist module element into a Checklist. It
 * uses the JSON serializer when the element's format attribute mentions json and the XML
 * serializer otherwise.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.plugin.module.ModuleFactory;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistSerializer;

import org.springframework.beans.factory.annotation.Qualifier;

public class ChecklistModuleDescriptor extends TableModuleDescriptor<Checklist> {
    private final ChecklistSerializer checklistXmlSerializer;
    private final ChecklistSerializer checklistJsonSerializer;

    public ChecklistModuleDescriptor(@Qualifier("checklistXmlSerializer") ChecklistSerializer checklistXmlSerializer,
                                     @Qualifier("checklistJsonSerializer") ChecklistSerializer checklistJsonSerializer,
                                     ModuleFactory moduleFactory) {
        super(moduleFactory);
        this.checklistXmlSerializer = checklistXmlSerializer;
        this.checklistJsonSerializer = checklistJsonSerializer;
    }

    @Override
    protected Checklist deserialize(String body) {
        // The base init sets format from the element before calling deserialize. A missing format
        // or a value like "xml" falls through to XML, while "JSON" or "application/json" match
        // because the test ignores case.
        if (format != null && format.toLowerCase().contains("json")) {
            return checklistJsonSerializer.deserialize(body);
        }
        else {
            return checklistXmlSerializer.deserialize(body);
        }
    }
}
