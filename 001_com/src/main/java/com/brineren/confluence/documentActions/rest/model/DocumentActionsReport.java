/*
 * Holds a list of action reports with the start, limit, size, total size and sorting values of one
 * report response, and Lombok generates its accessors.
 */
package com.brineren.confluence.documentActions.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentActionsReport
{
    private final List<ActionReport> documentActions = new ArrayList<>();

    private int start;

    private int limit;

    private int size;

    private int totalSize;

    private String sortingFields;

    private String sortingOrder;

    /**
     * Appends instead of replacing, because the final list gets a getter but no Lombok setter.
     */
    public void addDocumentActions(List<ActionReport> documentActions)
    {
        this.documentActions.addAll(documentActions);
    }
}
