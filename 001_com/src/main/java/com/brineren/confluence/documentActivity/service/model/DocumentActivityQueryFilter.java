/*
 * Extends the public filter with a scope naming target pages or spaces and two record-id lists
 * kept out of the API docs; Lombok generates accessors, both constructors and a builder whose
 * toBuilder copies an instance.
 */
package com.brineren.confluence.documentActivity.service.model;

import com.brineren.confluence.documentActivity.api.service.model.PublicDocumentActivityQueryFilter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@ApiModel(description = "Fields to be used for filtering results.")
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class DocumentActivityQueryFilter extends PublicDocumentActivityQueryFilter {
    @ApiModelProperty("Object with the target page/s id/s or space/s key/s to search activities for")
    private DocumentActivityQueryScope scope;

    @ApiModelProperty(hidden = true)
    private transient List<String> recordIdsFromParticipants;

    @ApiModelProperty(hidden = true)
    private transient List<String> recordIdsFromUsers;
}
