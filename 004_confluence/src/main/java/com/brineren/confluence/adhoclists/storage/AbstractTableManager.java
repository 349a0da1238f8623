/*
 * Stores, finds and deletes table definitions from three sources. The first is space-scoped
 * Bandana entries whose key is the Bandana key, a dot and the table name, with the serialized
 * table as the value. The second is enabled plugin module descriptors of the subclass's descriptor
 * class. The third is pages and blog posts found by search with the field adhoccanvas.board.flag
 * set to true, where the first macro named by getMacroName is parsed from JSON. Bandana writes and
 * deletes run inside the transaction template. A per-table "rendered" flag is kept separately as a
 * content property on the page.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.AnyTypeDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoclists.content.ComalaPropertiesSetManager;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.utils.ComalaContentSearch;
import com.brineren.confluence.adhoclists.utils.ContentSearchConfluence8CompatibilityBuilder;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTableManager<T extends Table> implements TableManager<T>
{
    private static final Logger log = LoggerFactory.getLogger(AbstractTableManager.class);

    /**
     * Prefix for the rendered flag; for a table id "42" the full property key is
     * "adhoccanvas.cards.42:cardsRendered".
     */
    private static final String PROPERTY_KEY = "adhoccanvas.cards.";

    /**
     * Searches are limited to pages and blog posts, which is why search hits are cast to
     * AbstractPage further down.
     */
    private static final List<ContentTypeEnum> CONTENT_TYPES = Arrays.asList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG);
    private BandanaManager bandanaManager;
    private TransactionTemplate transactionTemplate;
    private PluginAccessor pluginAccessor;

    private ComalaPropertiesSetManager contentPropertyManager;

    private SearchManager searchManager;

    private AnyTypeDao anyTypeDao;
    private PageManager pageManager;
    private XhtmlContent xhtmlContent;

    public AbstractTableManager(BandanaManager bandanaManager, TransactionTemplate transactionTemplate, PluginAccessor pluginAccessor,
                                ComalaPropertiesSetManager contentPropertyManager, SearchManager searchManager, AnyTypeDao anyTypeDao,
                                PageManager pageManager, XhtmlContent xhtmlContent)
    {
        this.bandanaManager = bandanaManager;
        this.transactionTemplate = transactionTemplate;
        this.pluginAccessor = pluginAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.searchManager = searchManager;
        this.anyTypeDao = anyTypeDao;
        this.pageManager = pageManager;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Used twice: as a cheap substring test on the page body, and as the exact macro name to
     * match.
     */
    public abstract String getMacroName();

    /**
     * get(String) and getBundled return null when this returns null.
     */
    protected abstract Class getDescriptorClass();

    protected abstract String serializeMock(Table table);

    protected abstract Table deserializeMock(String table);

    @Deprecated
    protected abstract String getDefaultNewTableName();

    @Override
    public List<String> getNames(String spaceKey)
    {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
        List<String> templates = new ArrayList<String>();
        for (String key : bandanaManager.getKeys(context))
        {
            String templateName = getTableName(key);
            if (templateName != null) {
                templates.add(templateName);
            }
        }
        return templates;
    }

    @Override
    public List<String> getBundledNames()
    {
        List<String> names = new ArrayList<String>();
        // The names come from the enabled module descriptors, in the order the plugin accessor
        // returns them.
        List<TableModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(getDescriptorClass());
        for (TableModuleDescriptor descriptor : descriptors)
        {
            names.add(descriptor.getModule().getName());
        }
        return names;
    }

    @Override
    public List<TableDescriptor<T>> getBundledDescriptors(boolean includeWizards)
    {
        List<TableDescriptor<T>> tableDescriptors = new ArrayList<TableDescriptor<T>>();
        List<TableModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(getDescriptorClass());
        for (TableModuleDescriptor descriptor : descriptors)
        {
            T t = (T) descriptor.getModule();
            TableDescriptor<T> tableDescriptor = new TableDescriptor<T>(t);
            // The wizard is copied before the filter, so a kept descriptor always carries its
            // wizard value.
            tableDescriptor.setWizard(descriptor.getWizard());
            // When includeWizards is false, any descriptor with a non-empty wizard is left out.
            if (!includeWizards && TextUtils.stringSet(descriptor.getWizard())) {
                continue;
            }
            tableDescriptors.add(tableDescriptor);
        }
        return tableDescriptors;
    }

    @Override
    public List<TableDescriptor<T>> getAllDescriptors(String spaceKey)
    {
        List<TableDescriptor<T>> descriptors = new ArrayList<TableDescriptor<T>>();

        if (spaceKey != null) {
            for (String name : getNames(spaceKey))
            {
                T table = get(spaceKey, name);
                if (table != null)
                {
                    TableDescriptor<T> tableDescriptor = new TableDescriptor<T>(spaceKey, table);
                    descriptors.add(tableDescriptor);
                }
            }
        }

        final ISearch search = makeSearch(null);

        // Without a search only the Bandana results are returned.
        if (search == null) return descriptors;

        // Only the first page table with a given hashCode is kept; later tables with the same hash
        // are skipped.
        Set<Integer> boardHashes = new HashSet<Integer>();

        try
        {
            SearchResults results = searchManager.search(search);
            for (SearchResult searchResult : results)
            {
                // The search result handle is resolved to the stored entity; results whose entity
                // is not found are skipped.
                AbstractPage page = (AbstractPage) anyTypeDao.findByHandle(searchResult.getHandle());

                if (page != null)
                {
                    T properties = getFromPage(page);

                    if (properties != null) {
                        if (!boardHashes.contains(properties.hashCode()))
                        {

                            TableDescriptor<T> tableDescriptor = new TableDescriptor<T>(page.getId(), properties);

                            descriptors.add(tableDescriptor);
                            boardHashes.add(properties.hashCode());
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return descriptors;
    }

    @Override
    public boolean hasTables(String spaceKey)
    {
        if (spaceKey != null) {
            List<String> names = getNames(spaceKey);
            if (names.size() > 0) return true;
        }

        final ISearch search = makeSearch(null);

        if (search == null) return false;


        try
        {
            SearchResults results = searchManager.search(search);
            return (results.size() > 0);
        }
        catch (InvalidSearchException e)
        {
            // An invalid search counts as having no tables.
            log.error("", e);
        }

        return false;
    }

    @Override
    public List<TableDescriptor<T>> getSpaceTables(String spaceKey)
    {
        if (!TextUtils.stringSet(spaceKey))
        {
            return Collections.emptyList();
        }
        List<TableDescriptor<T>> descriptors = Lists.newArrayList();
        final ISearch search = makeSearch(spaceKey);

        if (search == null) return Collections.emptyList();

        try
        {
            SearchResults results = searchManager.search(search);
            for (SearchResult searchResult : results)
            {

                AbstractPage page = (AbstractPage) anyTypeDao.findByHandle(searchResult.getHandle());
                if (page != null)
                {
                    T table = getFromPage(page);

                    // A page whose macro is missing or does not parse still produces a descriptor,
                    // with a null table.
                    TableDescriptor<T> tableDescriptor = new TableDescriptor<T>(page, table);
                    descriptors.add(tableDescriptor);
                }
            }
        }
        catch (InvalidSearchException e)
        {
            log.error("", e);
            return Collections.emptyList();
        }

        return descriptors;
    }



    /**
     * Every query in the set must match: the space (only when a key is given), page or blog type,
     * and the board flag field set to "true". Results are sorted with the most recently modified
     * content first.
     */
    private ISearch makeSearch(String spaceKey)
    {
        Collection<SearchQuery> mustQueries = new HashSet<SearchQuery>();
        if (spaceKey != null)
        {
            mustQueries.add(new InSpaceQuery(spaceKey));
        }

        mustQueries.add(new ContentTypeQuery(CONTENT_TYPES));
        // adhoccanvas.board.flag:true
        mustQueries.add(new TextFieldQuery("adhoccanvas.board.flag", "true", BooleanOperator.AND));

        // The two null arguments leave the should and must-not clauses empty, so only the must
        // clauses apply.
        SearchQuery query = new BooleanQuery(mustQueries, null, null);

        // Making it compatible with Confluence 8
        String applicationVersion = GeneralUtil.getVersionNumber();
        // Any version string whose first character is "8" goes through the compatibility builder;
        // all other versions use the Comala search class.
        if (applicationVersion.startsWith(String.valueOf(8))) {
            return new ContentSearchConfluence8CompatibilityBuilder().getContentSearch(query, new ModifiedSort(SearchSort.Order.DESCENDING));
        } else {
            return new ComalaContentSearch(query, new ModifiedSort(SearchSort.Order.DESCENDING));
        }
    }

    /**
     * Returns null when the key is not a table key or when no value is stored under it.
     */
    private T getTemplate(ConfluenceBandanaContext context, String key)
    {
        String templateName = getTableName(key);
        if (templateName == null) return null;
        String body = (String) bandanaManager.getValue(context, key);
        if (body == null) return null;
        return deserialize(body);
    }


    /**
     * The key is built from table.getName(), so saving a table whose name already exists in the
     * space overwrites the stored value.
     */
    public void save(final String spaceKey, final T table)
    {
        transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);
                String key = makeTableKey(table.getName());
                String value = serialize(table);
                bandanaManager.setValue(context, key, value);
                return null;
            }
        });
    }

    /**
     * Any parse failure gives null. The JSON is logged at error level, but only when debug logging
     * is on.
     */
    public T parseJson(String json)
    {
        try
        {
            return deserializeJson(json);
        }
        catch (Exception e)
        {
            if (log.isDebugEnabled())
            {
                log.error("error parsing " + json);
            }
            return null;
        }
    }

    @Override
    public String getNewTableName(ConfluenceEntityObject ceo)
    {
        String extra = "";
        int i = 1;
        String newName = getDefaultNewTableName();

        if (ceo instanceof ContentEntityObject)
        {
            ContentEntityObject cmo = ( ContentEntityObject ) ceo;
            while (cmo.getAttachmentNamed(makeAttachmentName(newName + extra)) != null)
            {
                extra = " " + (++i);
            }
        }
        return newName + extra;
    }

    private String makeAttachmentName(String tableName) {
        // Trimming means a name with a trailing space maps to the same attachment name as the
        // trimmed name.
        return tableName.trim() + ".xml";
    }

    @Override
    public T get(String spaceKey, String tableName)
    {
        // Combines the space context with the Bandana key for the table name, then loads and
        // deserializes the value.
        return getTemplate(new ConfluenceBandanaContext(spaceKey), makeTableKey(tableName));
    }

    @Override
    public T get(String tableName)
    {
        if (tableName != null && getDescriptorClass() != null) {
            List<TableModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(getDescriptorClass());
            for (TableModuleDescriptor descriptor : descriptors)
            {
                T t = (T) descriptor.getModule();

                if (tableName.equals(descriptor.getModule().getName()) || tableName.equals(descriptor.getAlias())) {
                    return t;
                }
            }
        }

        return null;
    }

    public T getBundled(long id)
    {
        if (getDescriptorClass() == null) return null;

        List<TableModuleDescriptor> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(getDescriptorClass());
        for (TableModuleDescriptor descriptor : descriptors)
        {
            T t = (T) descriptor.getModule();

            if (descriptor.getModule().getName().hashCode() == id) {
                return t;
            }
        }

        return null;
    }

    @Override
    public T getFromPage(long id)
    {
        Page page = pageManager.getPage(id);
        if (page == null) return null;

        return getFromPage(page);
    }

    @Override
    public T getFromPage(AbstractPage page)
    {
        String body = page.getBodyAsString();

        if (!body.contains(getMacroName())) return null;

        DefaultConversionContext context = new DefaultConversionContext(page.toPageContext());

        final List<T> tables = new ArrayList<T>();

        try {
            xhtmlContent.handleMacroDefinitions(body, context, new MacroDefinitionHandler() {
                @Override
                public void handle(MacroDefinition macroDefinition) {
                    // The handler keeps being called for later macros, but it ignores them once
                    // one table has been captured.
                    if (tables.size() > 0) return;

                    if (macroDefinition.getName().equals(getMacroName()))
                    {
                        tables.add(parseJson(macroDefinition.getBody().getBody()));
                    }
                }
            });
        }
        catch (Exception ignored)
        {
            if (log.isDebugEnabled())
            {
                log.error(ignored.getMessage(), ignored);
            }
        }

        if (tables.size() == 0) return null;
        return tables.get(0);
    }

    @Override
    public void delete(final String spaceKey, final String tableName)
    {
        transactionTemplate.execute(new TransactionCallback()
        {
            public Object doInTransaction()
            {
                // Removes the value under the same key that save writes, inside a transaction.
                bandanaManager.removeValue(new ConfluenceBandanaContext(spaceKey), makeTableKey(tableName));
                return null;
            }
        });
    }

    @Override
    public String makeCopyName(String spaceKey, String name)
    {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext(spaceKey);

        String copyName = ConfluenceActionSupport.getTextStatic("adhoclists.boards.space.copy-of", new String[]{name});
        int i = 2;
        while (bandanaManager.getValue(context, makeTableKey(copyName)) != null)
        {
            copyName = ConfluenceActionSupport.getTextStatic("adhoclists.boards.space.n-copy-of", new String[]{Integer.toString(i), name});
            i++;
        }
        return copyName;
    }

    @Override
    public boolean isTableRendered(ContentEntityObject ceo, String tableId) {
        String isCardsRendered = contentPropertyManager.getStringProperty(ceo, PROPERTY_KEY + tableId + ":cardsRendered");
        // Only the value "true", in any letter case, counts as rendered; a missing property or any
        // other value gives false.
        return TextUtils.stringSet(isCardsRendered) && "true".equalsIgnoreCase(isCardsRendered);
    }

    @Override
    public void setTableRendered(ContentEntityObject ceo, String tableId) {
        // Uses the same property key format as isTableRendered, so the two methods must stay in
        // step.
        contentPropertyManager.setStringProperty(ceo, PROPERTY_KEY + tableId + ":cardsRendered", "true");
    }

    private String getTableName(String key)
    {
        // the key must continue past the bandana key and its "." separator
        if (key == null || !key.startsWith(getBandanaKey()) || key.length() <= getBandanaKey().length())
        {
            return null;
        }
        // Skips the Bandana key and one separator character; with Bandana key "k", the key
        // "k.Sprint" gives "Sprint".
        return key.substring(getBandanaKey().length() + 1);
    }

    private String makeTableKey(String name)
    {
        // Builds the key form that getTableName reverses.
        return getBandanaKey() + "." + name;
    }

}
