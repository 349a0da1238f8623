/*
 * Mutable filter entry that pairs one action type with a list of its subtypes and is used as an
 * element of DocumentActivityQueryFilter.types; Lombok generates the accessors, a no-argument
 * constructor and a builder.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Data adds getters, setters, equals, hashCode and toString; SuperBuilder with toBuilder lets a
 * copy be derived and changed, and both Jackson annotation families ignore unknown properties, so
 * extra JSON fields do not fail deserialization under either library.
 */
@Data
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
@ApiModel(description = "Object to contain a selection of type / subtypes to be filtered in a document activity query")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentActivityActionTypesFilter {
    @ApiModelProperty(value = "The type of action. Can be one of the following: approval, state, readack or task.", example = "task")
    private String type;

    /**
     * Subtypes only make sense for the type in the same entry, so a query covering two types with
     * different subtypes needs two entries in the filter's types list.
     */
    @ApiModelProperty(value = "Comma-separated list of subtypes of the action. If no subtype is provided, then all the events of the given type will be retrieved. Can be one of the following: for \"state\" type events: override, init,\n transition, expired, expiryUpdate or expiryRemoved. For \"readack\" type events: readackCompleted. For \"approval\" type events: approvalUnassigned, approvalAssigned,\n approvalRejected or approvalApproved. For \"task\" type events: taskUnassignment, taskAssignment, taskCreation, taskUpdate, taskDeletion,\n taskCompletion, taskDueDate, taskDueDateRemoved or taskDueDateExpired.", example = "[\"taskDueDateExpired\"]")
    private List<String> subtypes;

}
