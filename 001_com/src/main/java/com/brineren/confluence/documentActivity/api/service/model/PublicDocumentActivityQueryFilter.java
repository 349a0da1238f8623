/*
 * Public API form of the document activity query filter. On top of DocumentActivityQueryFilter it
 * adds date bounds in epoch millis, actor and participant user ids, action types with subtypes,
 * and state names. Lombok generates the accessors, constructors and builder. The @JsonDeserialize
 * on types makes Jackson build each list entry as PublicDocumentActivityActionTypesFilter, because
 * the declared element type is the parent class. setInvolvedUsers is overridden to copy the
 * involved users into the actors or participants field.
 */
package com.brineren.confluence.documentActivity.api.service.model;

import com.brineren.workflow.model.document.activity.DocumentActivityActionTypesFilter;
import com.brineren.workflow.model.document.activity.DocumentActivityInvolvedUsers;
import com.brineren.workflow.model.document.activity.DocumentActivityQueryFilter;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@AllArgsConstructor
@NoArgsConstructor
@Data
@SuperBuilder(toBuilder = true)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PublicDocumentActivityQueryFilter extends DocumentActivityQueryFilter {



    @ApiModelProperty(value = "Limits the value of the activity moment to be greater or equals this value expressed in epoch millis", example = "12345323")
    protected Long fromDate;
    @ApiModelProperty(value = "Limits the value of the activity moment to be lesser or equals this value expressed in epoch millis", example = "12345323")
    protected Long toDate;
    @ApiModelProperty(value = "Limits the actor of the activity to be one of these values, represented by user ids.", example = "[\"8aa7c63adfie24017bc8fdba710000\"]")
    protected List<String> actors;
    @ApiModelProperty(value = "Limits the participant of the activity to be one of these values, represented by user ids.", example = "[\"8aa7c63adfie24017bc8fdba710000\"]")
    protected List<String> participants;

    @ApiModelProperty(value = "List of Activity action types (STATE, APPROVAL, TASK and READ_CONFIRMATION) and its list of subtypes")
    @JsonDeserialize(contentAs = PublicDocumentActivityActionTypesFilter.class)
    protected List<DocumentActivityActionTypesFilter> types;
    @ApiModelProperty(value = "list of state names in which the actions took place", example = "[\"in Progress\", \"approved\"]")
    protected List<String> stateNames;

    /**
     * Fills at most one list: actors win when both are set, so {actors=[a], participants=[p]} sets
     * only actors, and when neither is set nothing changes. The argument itself must not be null.
     */
    @Override
    public void setInvolvedUsers(DocumentActivityInvolvedUsers involvedUsers) {
        if (involvedUsers.getActors() != null) {
            this.setActors(involvedUsers.getActors());
        } else if (involvedUsers.getParticipants() != null) {
            this.setParticipants(involvedUsers.getParticipants());
        }

    }
}
