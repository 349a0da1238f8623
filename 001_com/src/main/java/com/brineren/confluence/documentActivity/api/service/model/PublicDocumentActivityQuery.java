package com.brineren.confluence.documentActivity.api.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * A query of document activity: filters, sorting, offset and page size.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@Data
public class PublicDocumentActivityQuery {

    public enum SortingOrder {
        asc, desc
    }

    private PublicDocumentActivityQueryFilter filters;
    private SortingOrder sorting;
    private int offset;
    private int limit;
}
