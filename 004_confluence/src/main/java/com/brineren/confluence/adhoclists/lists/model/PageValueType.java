/*
 * Identifies which page attribute a page column shows, such as the title link, creator, dates,
 * excerpt, included content or edit link. Each Type carries a header, a key and a message key for
 * its caption.
 */
package com.brineren.confluence.adhoclists.lists.model;

import static com.atlassian.confluence.core.ConfluenceActionSupport.getTextStatic;

public class PageValueType implements ValueType
{
    public enum Type
    {
        /**
         * The headers are resolved with getTextStatic when the enum is first initialised, so each
         * header is translated once and kept for the life of the class.
         */
        VIEWLINK(getTextStatic("heading.page.title"), "pageview", "adhoclists.checklists.designer.column.page.viewlink"),
        CREATOR(getTextStatic("heading.creator"), "pagecreator", "adhoclists.checklists.designer.column.page.creator"),
        CREATIONDATE(getTextStatic("heading.creation.date"), "pagecreated", "adhoclists.checklists.designer.column.page.created"),
        MODIFIER(getTextStatic("heading.modifier"), "pagemodifier", "adhoclists.checklists.designer.column.page.modifier"),
        MODIFIED_DATE(getTextStatic("heading.mod.date"), "pagemodified", "adhoclists.checklists.designer.column.page.modified"),
        EXCERPT(getTextStatic("heading.page.excerpt"), "pageexcerpt", "adhoclists.checklists.designer.column.page.excerpt"),
        INCLUDE(getTextStatic("heading.page.include"), "pageinclude", "adhoclists.checklists.designer.column.page.include"),
        /**
         * Checklist.canAddRows tests for EDITLINK and VIEWLINK, so changing those constants
         * changes when rows can be added.
         */
        EDITLINK(getTextStatic("heading.page.edit"), "pageedit", "adhoclists.checklists.designer.column.page.editlink");

        String header;
        String key;
        String captionKey;

        Type(String header, String key, String captionKey)
        {
            this.header = header;
            this.key = key;
            this.captionKey = captionKey;
        }

        public String getKey()
        {
            return key;
        }

        public String getHeader()
        {
            return header;
        }
        
        public String getCaptionKey(){
            return captionKey;
        }
    }

    private Type type;

    public PageValueType(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return type;
    }

    public Type[] getTypes()
    {
        // Enum.values returns a fresh array in declaration order on each call, so callers may
        // modify it freely.
        return Type.values();
    }
}
