/*
 * Returns one page of document activity query output, the matching Activity records, together with
 * a flag that tells the caller whether further results remain to be fetched by another query.
 */
package com.brineren.workflow.model.document.activity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "This is the specification of the data regarding the document activity." +
        " The information will refer to pages or spaces depending on the endpoint used to retrieve it.")
public interface DocumentActivityResult {

    @ApiModelProperty("The list of activities returned by the query")
    List<Activity> getActivities();

    @ApiModelProperty("Whether or not the document activity has more results to show (true = yes it does; false = no it does not ).")
    boolean hasMoreResults();

}
