/*
 * Response that wraps the task started to revert a space upgrade.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.xml.bind.annotation.XmlElement;

@Data
public class RestSpaceRevertUpgradeResponse {

    /**
     * Bound to the XML element spacePreCheck rather than the field name revertTask.
     */
    @XmlElement(name = "spacePreCheck")
    @ApiModelProperty(value = "Space revert upgrade task started")
    private RestSpaceUpgradeTask revertTask;

    /**
     * Needed by serializers that create instances reflectively.
     */
    public RestSpaceRevertUpgradeResponse() {
        // empty constructor
    }
}
