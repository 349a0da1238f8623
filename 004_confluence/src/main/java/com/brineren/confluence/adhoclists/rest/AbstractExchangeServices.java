/*
 * Base for resources that list and fetch tables of type T, backed by a TableManager and a
 * Serializer given at construction. getListings picks a set of TableDescriptors by a category
 * string, and makeListings turns them into TableListing objects holding id, space key, name, an
 * optional mock and the wizard. getTable resolves a single table from category, space key and id,
 * using a different id scheme for each source. Subclasses supply the two extra descriptors placed
 * around the bundled ones.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.rest.model.TableListing;
import com.brineren.confluence.adhoclists.storage.TableManager;
import com.brineren.confluence.adhoclists.storage.TableManager.TableDescriptor;
import com.brineren.confluence.adhoclists.storage.serializer.Serializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExchangeServices<T extends Table>
        extends AbstractRestResources<T> {

    protected TableManager<T> tableManager;
    private Serializer<T> serializer;

    /**
     * Category values understood by getListings and getTable; getListings reads any other value as
     * a space key.
     */
    protected static final String CATEGORY_BUNDLED = "bundled-table";
    protected static final String CATEGORY_WIZARD = "wizard-table";
    protected static final String CATEGORY_SEARCH = "search-table";

    public AbstractExchangeServices(PageManager pageManager, SpaceManager spaceManager,
            PermissionManager permissionManager, LabelManager labelManager,
            FilterManager filterManager, ContentEntityManager contentEntityManager,
            AdhocTemplateManager adhocTemplateManager, PageTemplateManager pageTemplateManager,
            I18nResolver i18nResolver, RestCondition restCondition, BoardValidator boardValidator,
            Serializer<T> serializer, TableManager<T> tableManager) {
        super(pageManager, spaceManager, permissionManager, labelManager, filterManager,
                contentEntityManager, adhocTemplateManager, pageTemplateManager, i18nResolver,
                restCondition, boardValidator);

        this.serializer = serializer;
        this.tableManager = tableManager;
    }

    public abstract TableDescriptor<T> makeEmptyTableDescriptor();

    public abstract TableDescriptor<T> makeImportTableDescriptor();

    /**
     * For the bundled category with includeWizards, the list is the empty-table descriptor, then
     * the bundled ones, then the import descriptor, in that order; without wizards it holds only
     * the bundled ones. The wizard category keeps only descriptors that have a wizard, and the
     * search category lists every descriptor of spaceKey.
     */
    protected List<TableListing> getListings(String category, String spaceKey,
            boolean includeWizards) {
        if (CATEGORY_BUNDLED.equals(category)) {
            List<TableDescriptor<T>> descriptors = new ArrayList<TableDescriptor<T>>();
            if (includeWizards) {
                descriptors.add(makeEmptyTableDescriptor());
            }
            descriptors.addAll(tableManager.getBundledDescriptors(includeWizards));
            if (includeWizards) {
                descriptors.add(makeImportTableDescriptor());
            }

            return makeListings(descriptors, false);
        }
        else if (CATEGORY_WIZARD.equals(category)) {
            return makeListings(tableManager.getBundledDescriptors(true), true);
        }
        else if (CATEGORY_SEARCH.equals(category)) {
            List<TableDescriptor<T>> descriptors = tableManager.getAllDescriptors(spaceKey);
            return makeListings(descriptors, false);
        }
        // any other category is treated as a space key
        else {
            return makeListings(tableManager.getAllDescriptors(category), false);
        }
    }

    /**
     * Keeps the order of the descriptors. With wizardsOnly, descriptors whose getWizard() is null
     * are skipped, so three descriptors of which one has a wizard yield one listing.
     */
    private List<TableListing> makeListings(List<TableDescriptor<T>> descriptors,
            boolean wizardsOnly) {
        List<TableListing> tables = new ArrayList<TableListing>();

        for (TableDescriptor<T> descriptor : descriptors) {
            if (wizardsOnly && descriptor.getWizard() == null) {
                continue;
            }
            TableListing listing = new TableListing(descriptor.getId(), descriptor.getSpaceKey(),
                    descriptor.getName());
            // A mock is added only when the descriptor carries a table; the wizard is copied as
            // is, possibly null.
            if (descriptor.getTable() != null) {
                listing.setMock(descriptor.getTable().toMock());
            }
            listing.setWizard(descriptor.getWizard());
            tables.add(listing);
        }

        return tables;
    }


    /**
     * Bundled ids come from the bundled set, and id 0 asks for a fresh empty table from makeEmpty.
     */
    protected T getTable(String category, String spaceKey, long id) {
        T table = null;

        if (CATEGORY_BUNDLED.equals(category)) {
            if (id == 0L) {
                return tableManager.makeEmpty();
            }
            // Bundled tables return here, so the clear() below never runs for them.
            return tableManager.getBundled(id);
        }

        // tables stored in a space are identified by the hash code of their name
        if (spaceKey != null) {
            List<String> names = tableManager.getNames(spaceKey);
            for (String name : names) {
                // The long id is compared with the int hash widened to long, so a negative id only
                // matches a negative hash. If several names share the hash, the last one listed
                // wins.
                if (name.hashCode() == id) {
                    table = tableManager.get(spaceKey, name);
                }
            }
        }
        // otherwise the id is a page id
        else {
            // Without a space key, the id is passed to getFromPage as a page id.
            table = tableManager.getFromPage(id);
        }

        // clean up
        if (table != null) {
            // Only tables loaded from a space or a page are cleared; null is returned when nothing
            // matched.
            table.clear();
        }

        return table;
    }

    public Serializer<T> getSerializer() {
        return serializer;
    }
}
