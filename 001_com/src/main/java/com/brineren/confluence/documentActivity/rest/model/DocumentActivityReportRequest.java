/*
 * Request body for the activity report, which toQuery turns into an internal query. Both the
 * codehaus and the fasterxml Jackson annotations ignore unknown properties, so either mapper can
 * read the body.
 */
package com.brineren.confluence.documentActivity.rest.model;

import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.workflow.model.document.activity.SortingOrder;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentActivityReportRequest {

    /**
     * Pagination cursor that is passed to the query unchanged; null is allowed.
     */
    private Long nextActivityTimestamp;
    private SortingOrder sorting;
    private InternalDocumentActivityQueryFilter filters;

    public InternalDocumentActivityQuery toQuery(){
        InternalDocumentActivityQuery internalDocumentActivityQuery=new InternalDocumentActivityQuery();
        // The page size is always 100, because the request has no field to change it.
        internalDocumentActivityQuery.setLimit(100);
        internalDocumentActivityQuery.setFilters(this.filters);
        // A missing sorting value defaults to descending order.
        internalDocumentActivityQuery.setOrder((this.sorting!=null)? this.sorting : SortingOrder.desc);
        internalDocumentActivityQuery.setNextActivityTimestamp(this.nextActivityTimestamp);

        return internalDocumentActivityQuery;
    }

}
