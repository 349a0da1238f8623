/*
 * Stores the details of one action as a list and looks them up by type, returning the first match,
 * or a new ActionDetail that is not added to the list when none matches.
 */
package com.brineren.confluence.cloud.migration.entity.domain.activity;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;

import java.util.ArrayList;

public class ActionDetails extends ArrayList<ActionDetail> {

    /**
     * A detail stored with a null value counts as missing here.
     */
    public boolean hasDetail(ActionDetailType type) {
        return getDetail(type).getValue() != null;
    }

    public ActionDetail getDetail(ActionDetailType type) {
        return stream()
                .filter(detail -> detail.getType().equals(type))
                .findFirst()
                .orElse(new ActionDetail());
    }

    public String getDetailValue(ActionDetailType type) {
        return getDetail(type).getValue();
    }

    /**
     * Appends without replacing, so if a type is added twice, lookups keep returning the first
     * value added.
     */
    public void addDetail(ActionDetailType type, String value)
    {
        ActionDetail detail = new ActionDetail();
        detail.setType(type);
        detail.setValue(value);
        add(detail);
    }

}
