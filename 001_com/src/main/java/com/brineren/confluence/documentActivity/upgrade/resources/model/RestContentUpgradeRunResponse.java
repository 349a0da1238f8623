/*
 * Response describing the upgrade or pre-check state of one piece of content, with a link to its
 * support file. Field visibility is set to ANY for both Jackson versions, so the private fields
 * are serialized directly under their JsonProperty names.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * This class represents a POJO for content upgrade/pre-check run response object.
 */
@ApiModel(description = "This is the specification of content upgrade/pre-check run response.")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Getter
@Setter
public class RestContentUpgradeRunResponse {

    /**
     * Boxed Long, so it is omitted or null when unset.
     */
    @ApiModelProperty(value = "Content id to perform the upgrade or pre-check process")
    @JsonProperty("contentId")
    private Long contentId;

    /**
     * A plain String, not an enum; the allowed values are only listed in the API documentation,
     * and nothing here checks them.
     */
    @ApiModelProperty(value = "Status of the actual state, possible outcomes: "
            + "CHECK_NOT_RUN, "
            + "CHECK_IN_PROGRESS, "
            + "CHECK_SUCCESS, "
            + "CHECK_FAIL, "
            + "CHECK_CANCEL, "
            + "UPGRADE_IN_PROGRESS, "
            + "UPGRADE_SUCCESS, "
            + "UPGRADE_FAIL, "
            + "UPGRADE_CANCEL"
            , example = "CHECK_SUCCESS")
    @JsonProperty("status")
    private String status;

    /**
     * A relative path; clients must prepend the instance base URL to get a usable link.
     */
    @ApiModelProperty(value = "The support file link, to complete the partial link concat the root url"
            ,  example = "/rest/cw/2/documentactivity/upgrade/support/TEST")
    @JsonProperty("support")
    private String support;

    /**
     * No-argument constructor for deserializers; values are set afterwards through the Lombok
     * setters.
     */
    public RestContentUpgradeRunResponse() {
        // empty constructor
    }
}
