package com.brineren.confluence.documentActivity.service.model;

import com.brineren.workflow.model.document.activity.DocumentActivityQuery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equals, hashCode and toString ignore inherited fields, so queries differing only in those
 * compare equal.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@Data
@ToString(callSuper = false)
@EqualsAndHashCode(callSuper = false)
public class InternalDocumentActivityQuery extends DocumentActivityQuery {
    private Long nextActivityTimestamp;

    /**
     * The filters of an internal query are always internal filters (with scope and record ids).
     */
    @Override
    public InternalDocumentActivityQueryFilter getFilters() {
        return (InternalDocumentActivityQueryFilter) super.getFilters();
    }
}
