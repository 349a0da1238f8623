/*
 * Mutable criteria for a document activity search: a moment range in epoch millis, actor and
 * participant user ids, type and subtype selections and state names. Lombok generates the
 * accessors and the builder, and setInvolvedUsers lets a DocumentActivityInvolvedUsers fill either
 * the actors list or the participants list.
 */
package com.brineren.workflow.model.document.activity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
@ApiModel(description = "Filters to apply to a Document Activity search in a query")
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentActivityQueryFilter {

    /**
     * Boxed Long, so either bound can be left null instead of defaulting to 0.
     */
    @ApiModelProperty(value = "Limits the value of the activity moment to be greater or equals this value expressed in epoch millis", example="12345323")
    private Long fromDate;

    @ApiModelProperty(value = "Limits the value of the activity moment to be lesser or equals this value expressed in epoch millis", example="12345323")
    private Long toDate;

    @ApiModelProperty(value = "Limits the actor of the activity to be one of these values, represented by user ids.", example = "[\"8aa7c63adfie24017bc8fdba710000\"]")
    private List<String> actors;

    @ApiModelProperty(value = "Limits the participant of the activity to be one of these values, represented by user ids.", example = "[\"8aa7c63adfie24017bc8fdba710000\"]")
    private List<String> participants;

    /**
     * Each entry is a DocumentActivityActionTypesFilter pairing one type with its subtypes.
     */
    @ApiModelProperty(value = "List of Activity action types (STATE, APPROVAL, TASK and READ_CONFIRMATION) and its list of subtypes")
    private List<DocumentActivityActionTypesFilter> types;

    @ApiModelProperty(value = "list of state names in which the actions took place", example = "[\"in Progress\", \"approved\"]")
    private List<String> stateNames;

    /**
     * Copies at most one list, by reference: when both are set actors win and participants are
     * ignored, and when both are null nothing changes. Given actors [u1], actors becomes [u1]
     * while participants keeps its earlier value. A null argument throws NullPointerException.
     */
    public void setInvolvedUsers(DocumentActivityInvolvedUsers involvedUsers) {
        if (involvedUsers.getActors() != null) {
            setActors(involvedUsers.getActors());
        } else if (involvedUsers.getParticipants() != null) {
            setParticipants(involvedUsers.getParticipants());
        }
    }
}
