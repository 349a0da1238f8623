/*
 * Request body asking to run an upgrade or a pre-check on a single page or blog post.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * This class represents a POJO for content upgrade/pre-check run request object.
 */
@ApiModel(description = "This is the specification of content upgrade/pre-check run request.")
@Data
public class RestContentUpgradeRunRequest {

    /**
     * Boxed, so it is null when the client leaves it out, even though the API model marks it as
     * required.
     */
    @ApiModelProperty(value = "Content(Page/BlogPost) id to perform the upgrade or pre-check process", required = true, dataType = "Long", example = "7667751")
    private Long contentId;

    /**
     * Primitive field: if omitted it stays false, which selects the pre-check.
     */
    @ApiModelProperty(value = "True or false if we want to perform the upgrade or pre-check process respectively."
            , required = true, dataType = "Boolean")
    private boolean upgrade;

    /**
     * Needed so deserializers can create the object and fill it through the setters Lombok
     * generates.
     */
    public RestContentUpgradeRunRequest() {
        // empty constructor
    }
}
