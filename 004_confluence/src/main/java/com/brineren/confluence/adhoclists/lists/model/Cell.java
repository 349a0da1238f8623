package com.brineren.confluence.adhoclists.lists.model;

/**
 * One cell of a list row: the column it belongs to and the value read for the row's page.
 */
public class Cell<C extends Column, V> {

    private final C column;
    private final V value;
    private boolean empty;
    private boolean readOnly;
    private String cssClass;

    public Cell(C column, V value) {
        this.column = column;
        this.value = value;
    }

    public C getColumn() {
        return column;
    }

    public V getValue() {
        return value;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getCssClass() {
        return cssClass;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }
}
