/*
 * Names each kind of checklist column and ties it to one of Column's TYPE data-type codes.
 */
package com.brineren.confluence.checklists.model;

public enum ColumnType
{
    // keep in sync with Column.TYPE

    // ordinary columns
    NONE(Column.TYPE_NONE, "none"),
    LABEL(Column.TYPE_LABEL, "label"),
    INPUT(Column.TYPE_INPUT, "input"),
    EXCERPT(Column.TYPE_EXCERPT, "excerpt"),
    INCLUDE(Column.TYPE_INCLUDE, "include"),
    WIKI(Column.TYPE_WIKI, "wiki"),
    WIKIINPUT(Column.TYPE_WIKIINPUT, "wikiinput"),
    SELECT(Column.TYPE_SELECT, "select"),
    PAGEREF(Column.TYPE_PAGEREF, "pageref"),

    // Derived columns
    METADATA(Column.TYPE_WIKI, "metadata"),
    COMMENT(Column.TYPE_WIKIINPUT, "comment"),
    PAGEREF_DEFAULT(Column.TYPE_PAGEREF, "pagerefdefault");

    /**
     * A Column TYPE code, which several constants share.
     */
    public final int dataType;
    /**
     * A lower-case name, different for each constant.
     */
    public final String typeName;

    private ColumnType(int dataType, String typeName)
    {
        this.dataType = dataType;
        this.typeName = typeName;
    }
}
