/*
 * Holds the list of space upgrade or pre-check tasks started by a run request, as a REST body that
 * JAXB writes as XML and Swagger documents, with Lombok @Data generating the accessors.
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@ApiModel(description = "This is the specification of space upgrade/pre-check run response.")
@XmlRootElement(name = "RestSpaceUpgradeRunResponse")
@XmlAccessorType(XmlAccessType.NONE)
@Data
public class RestSpaceUpgradeRunResponse {

    /**
     * The XML element is named spacesPreChecks, not after the field. Since the accessor type is
     * NONE, this annotation is what makes JAXB write the list at all.
     */
    @XmlElement(name = "spacesPreChecks")
    @ApiModelProperty(value = "List of space upgrade tasks started")
    private List<RestSpaceUpgradeTask> upgradeTasks;

}
