package com.brineren.confluence.adhoclists.lists.model;

/**
 * The groups of column types in the list designer; the key is the i18n key of the group title.
 */
public enum ChecklistColumnGroup {
    LABELS("adhoclists.checklists.designer.column.group.labels"),
    PAGE_METADATA("adhoclists.checklists.designer.column.group.page"),
    CUSTOM_METADATA("adhoclists.checklists.designer.column.group.metadata"),
    OTHER("adhoclists.checklists.designer.column.group.other");

    private final String key;

    ChecklistColumnGroup(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
