/*
 * REST request model that extends the shared activity query filter with a scope naming the target
 * pages or spaces. Lombok generates the accessors, equality that includes the parent's fields, and
 * a builder whose toBuilder copies an existing instance. Unknown JSON properties are ignored when
 * the model is read.
 */
package com.brineren.confluence.documentActivity.rest.model;

import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.workflow.model.document.activity.DocumentActivityQueryFilter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel( description = "Fields to be used for filtering results." )
public class DocumentActivityQueryScopeFilter extends DocumentActivityQueryFilter {

    @ApiModelProperty("Object with the target page/s id/s or space/s key/s to search activities for")
    private DocumentActivityQueryScope scope;

}
