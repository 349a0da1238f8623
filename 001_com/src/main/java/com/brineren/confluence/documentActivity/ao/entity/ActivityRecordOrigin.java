/*
 * Marks where an activity record came from; each constant carries the string stored in the
 * record's origin column.
 */
package com.brineren.confluence.documentActivity.ao.entity;

/**
 * Origin of the activity record
 */
public enum ActivityRecordOrigin {
    ORIGIN_EVENT("EVENT"),
    ORIGIN_UPGRADE("UPGRADE");


    private final String value;

    public String getValue() {
        return value;
    }

    ActivityRecordOrigin(String value) {
        this.value = value;
    }

}
