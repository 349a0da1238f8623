/*
 * Holds one page of public activities plus a flag telling whether more results lie beyond it; the
 * public activity service returns it from both of its queries. Lombok supplies the builder, both
 * constructors and the accessors.
 */
package com.brineren.confluence.documentActivity.api.service.model;

import com.brineren.confluence.documentActivity.api.entities.PublicActivity;
import com.brineren.workflow.model.document.activity.Activity;
import com.brineren.workflow.model.document.activity.DocumentActivityResult;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PublicDocumentActivityResult implements DocumentActivityResult {
    /**
     * The list is typed by the interface, so each element is declared to serialize as
     * PublicActivity for both Jackson 2 and the older Jackson 1. The class name is written as a
     * property, and PublicActivity is the fallback when reading.
     */
    @JsonSerialize(contentAs = PublicActivity.class)
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = PublicActivity.class)
    @org.codehaus.jackson.map.annotate.JsonSerialize(contentAs = PublicActivity.class)
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.CLASS, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, defaultImpl = PublicActivity.class)
    private List<Activity> activities;
    private boolean hasMoreResults;

    /**
     * Written out because the interface requires hasMoreResults(), while Lombok's getter for this
     * boolean field is named isHasMoreResults().
     */
    @Override
    public boolean hasMoreResults() {
        return hasMoreResults;
    }
}
