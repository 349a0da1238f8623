/*
 * Holds one activity detail (type, value, key) and the activity it belongs to, in plain form
 * before storage.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Plain activity detail record, mapped from an ActionDetail before it is stored.
 */
@Data
@NoArgsConstructor
public class BaseActivityDetailsRecordImpl implements BaseActivityDetailsRecord {
    /**
     * Left null by the four-argument constructor.
     */
    private String id;
    private String type;
    private String value;
    private String key;
    /**
     * Kept out of toString, so printing a detail does not also print its activity.
     */
    @ToString.Exclude
    private ActivityRecordEntity activity;

    public BaseActivityDetailsRecordImpl(String type, String value, String key, ActivityRecordEntity activity) {
        this.type = type;
        this.value = value;
        this.key = key;
        this.activity = activity;
    }
}
