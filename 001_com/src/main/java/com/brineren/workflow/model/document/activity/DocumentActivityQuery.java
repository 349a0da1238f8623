package com.brineren.workflow.model.document.activity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of document activity: filters, sort order, offset and limit.
 */
@Data
@NoArgsConstructor
public class DocumentActivityQuery {

    private DocumentActivityQueryFilter filters;

    private SortingOrder order;

    private int offset;

    private int limit;
}
