/*
 * Checklist-specific table manager that plugs serialization, a storage key, a macro name and an
 * empty-list template into the shared AbstractTableManager logic. Plain serialize and deserialize
 * always use the XML serializer, and the Json variants always use the JSON serializer, so a caller
 * must pick the method that matches the body's format. Checklists have no mock form, so both mock
 * hooks throw. getDescriptorClass names ChecklistModuleDescriptor as the plugin module type tied
 * to this manager.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoclists.content.ComalaPropertiesSetManager;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.PageValueType;
import com.brineren.confluence.adhoclists.lists.types.PageColumn;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistJsonSerializer;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistXmlSerializer;

public class DefaultAdhocListManager extends AbstractTableManager<Checklist> implements AdhocListManager {
    private ChecklistXmlSerializer checklistXmlSerializer;
    private ChecklistJsonSerializer checklistJsonSerializer;

    public DefaultAdhocListManager(BandanaManager bandanaManager,
                                   TransactionTemplate transactionTemplate,
                                   PluginAccessor pluginAccessor,
                                   ComalaPropertiesSetManager contentPropertyManager,
                                   SearchManager searchManager,
                                   AnyTypeDao anyTypeDao,
                                   PageManager pageManager,
                                   XhtmlContent xhtmlContent,
                                   ChecklistXmlSerializer checklistXmlSerializer,
                                   ChecklistJsonSerializer checklistJsonSerializer) {
        super(bandanaManager, transactionTemplate, pluginAccessor, contentPropertyManager, searchManager, anyTypeDao, pageManager, xhtmlContent);

        this.checklistXmlSerializer = checklistXmlSerializer;
        this.checklistJsonSerializer = checklistJsonSerializer;
    }

    @Override
    public Checklist deserialize(final String body) {
        // Unlike the board manager, parse errors are not caught here and reach the caller.
        return checklistXmlSerializer.deserialize(body);
    }

    @Override
    public String serialize(final Checklist template) {
        return checklistXmlSerializer.serialize(template);
    }

    @Override
    public Checklist deserializeJson(String body) {
        return checklistJsonSerializer.deserialize(body);
    }

    @Override
    public String serializeJson(Checklist template) {
        return checklistJsonSerializer.serialize(template);
    }

    @Override
    public String getBandanaKey() {
        // A constant key string handed to the base class; it differs from the board manager's key,
        // so the two table kinds never share one.
        return "com.brineren.adhoclists.checklists";
    }

    @Override
    protected String serializeMock(Table mock) {
        // Any call to either mock hook fails with IllegalStateException, so the base class must
        // not reach them for checklists.
        throw new IllegalStateException("Not implemented");
    }

    @Override
    protected Table deserializeMock(String mock) {
        throw new IllegalStateException("Not implemented");
    }

    @Override
    protected String getDefaultNewTableName() {
        // This uses the same message key as the name set in makeEmpty, so a new list's default
        // name matches the empty template's name.
        return ConfluenceActionSupport.getTextStatic("adhoclists.rte.lists.select.new");
    }

    @Override
    public String getMacroName() {
        // Names the editor macro that this manager's tables are tied to.
        return "adhoclist";
    }

    @Override
    public Checklist makeEmpty() {
        Checklist checklist = new Checklist();
        // The empty checklist starts with exactly one column, a page column of VIEWLINK type.
        checklist.addColumn(new PageColumn(PageValueType.Type.VIEWLINK));
        checklist.setName(ConfluenceActionSupport.getTextStatic("adhoclists.rte.lists.select.new"));

        return checklist;
    }

    @Override
    protected Class getDescriptorClass() {
        // Tells the base class which plugin module descriptor type carries bundled checklists.
        return ChecklistModuleDescriptor.class;
    }
}
