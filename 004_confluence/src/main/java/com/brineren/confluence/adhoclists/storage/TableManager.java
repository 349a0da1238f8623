/*
 * Contract for managers of stored tables such as checklists and boards. It covers listing names
 * and descriptors per space and among bundled ones; fetching, saving, deleting and copying tables;
 * converting them to and from XML and JSON; and reading tables from pages. TableDescriptor wraps a
 * table with its origin (bundled, space, page or empty placeholder) and an id. For bundled and
 * space entries the id is the hash of the table's name; for page entries it is the page id.
 */
package com.brineren.confluence.adhoclists.storage;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoclists.model.Table;

import java.util.List;

public interface TableManager<T extends Table>
{
    List<String> getNames(String spaceKey);

    List<String> getBundledNames();

    List<TableDescriptor<T>> getBundledDescriptors(boolean includeWizards);

    List<TableDescriptor<T>> getAllDescriptors(String spaceKey);

    boolean hasTables(String spaceKey);

    List<TableDescriptor<T>> getSpaceTables(String spaceKey);

    T get(String name);

    void save(String spaceKey, T table);

    T parseJson(String json);

    /**
     * In the implementations shown, deserialize parses XML despite the parameter name, while JSON
     * goes through deserializeJson.
     */
    T deserialize(String json);

    String serialize(T table);

    T deserializeJson(String json);

    String serializeJson(T table);

    T get(String spaceKey, String name);

    String getNewTableName(ConfluenceEntityObject ceo);

    void delete(String spaceKey, String name);

    String getBandanaKey();

    String makeCopyName(String spaceKey, String name);

    @Deprecated
    boolean isTableRendered(ContentEntityObject ceo, String tableId);

    @Deprecated
    void setTableRendered(ContentEntityObject ceo, String tableId);

    /**
     * Takes a long like TableDescriptor.id, which for bundled descriptors is the table name's
     * hashCode value.
     */
    T getBundled(long hashCode);

    T makeEmpty();

    T getFromPage(long pageId);

    T getFromPage(AbstractPage page);

    /**
     * Lightweight listing entry; the constructor chosen fixes the type and how id is derived.
     */
    class TableDescriptor<T extends Table>
    {
        /**
         * Holds the name hash for SPACE and BUNDLED entries and the page id for PAGE and EMPTY
         * entries. For example, a space table named "a" gets id 97.
         */
        long id;
        String spaceKey;
        String name;
        /**
         * Never set by any constructor, only through setWizard.
         */
        String wizard;
        /**
         * Set only by the AbstractPage constructor; null for all other types.
         */
        String hostPageTitle;
        Type type;
        /**
         * Null for EMPTY descriptors, which carry only a page id and a name.
         */
        T table;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public enum Type
        {
            BUNDLED,
            SPACE,
            PAGE,
            EMPTY
        }

        /**
         * Reads the name from the table, so a null table or null name throws NullPointerException
         * while computing id.
         */
        public TableDescriptor(String spaceKey, T table)
        {
            this.type = Type.SPACE;
            this.name = table.getName();
            this.id = name.hashCode();
            this.spaceKey = spaceKey;
            this.table = table;
        }

        /**
         * Bundled entries leave spaceKey null unless setSpaceKey is called later.
         */
        public TableDescriptor(T table)
        {
            this.type = Type.BUNDLED;
            this.name = table.getName();
            this.id = name.hashCode();
            this.table = table;
        }

        /**
         * The id is the page id rather than a name hash, and spaceKey stays null.
         */
        public TableDescriptor(long pageId, T table)
        {
            this.id = pageId;
            this.name = table.getName();
            this.table = table;
            this.type = Type.PAGE;
        }

        /**
         * Like the page-id constructor, but it also records the host page title.
         */
        public TableDescriptor(AbstractPage page, T table)
        {
            id = page.getId();
            name = table.getName();
            this.table = table;
            this.type = Type.PAGE;
            this.hostPageTitle = page.getTitle();
        }

        /**
         * A placeholder for a page whose table is absent, so getTable returns null.
         */
        public TableDescriptor(long pageId, String name)
        {
            this.id = pageId;
            this.name = name;
            this.type = Type.EMPTY;
        }

        public long getId() {
            return id;
        }

        public String getSpaceKey() {
            return spaceKey;
        }

        public void setSpaceKey(String spaceKey) {
            this.spaceKey = spaceKey;
        }

        public Type getType() {
            return type;
        }

        public T getTable() {
            return table;
        }

        public String getWizard() {
            return wizard;
        }

        public void setWizard(String wizard) {
            this.wizard = wizard;
        }

        public String getHostPageTitle() {
            return hostPageTitle;
        }
    }

}
