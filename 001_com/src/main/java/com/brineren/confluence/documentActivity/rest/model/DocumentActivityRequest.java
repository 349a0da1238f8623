/*
 * Holds a document activity request's paging cursor, sort order and filters, and converts them
 * into a service query with a fixed page size and a default sort order.
 */
package com.brineren.confluence.documentActivity.rest.model;

import com.brineren.confluence.documentActivity.service.model.DocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryFilter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(builderClassName = "DocumentActivityRequestBuilder")
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
public class DocumentActivityRequest {

    private Long nextActivityTimestamp;

    private DocumentActivityQuery.SortingOrder sorting;

    private DocumentActivityQueryFilter filters;

    public DocumentActivityQuery toQuery() {
        DocumentActivityQuery query = new DocumentActivityQuery();

        // Every query gets a page size of 100; the request has no field that can change it.
        query.setLimit(100);
        query.setFilters(filters);
        // A missing sort order falls back to descending, so the query never carries a null
        // sorting.
        query.setSorting(sorting != null ? sorting : DocumentActivityQuery.SortingOrder.desc);
        // The cursor is passed through unchanged, including null when the request omits it.
        query.setNextActivityTimestamp(nextActivityTimestamp);

        return query;
    }
}
