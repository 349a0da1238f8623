/*
 * Response body that reports upgrade state for each space, with shared metadata and a read-only
 * flag. Lombok supplies the accessors. Because access type is NONE, JAXB binds only the annotated
 * fields.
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

@ApiModel(description = "This is the specification of all the space upgrades statuses with some workflow metadata of the Confluence instance.")
@Data
@XmlRootElement(name = "RestUpgradeResponse")
@XmlAccessorType(XmlAccessType.NONE)
public class RestUpgradeResponse {

    @ApiModelProperty(value = "list of space upgrades statuses")
    @XmlElement(name = "spacesPreChecks")
    private List<RestSpaceUpgrade> restSpaceUpgradeList;

    @ApiModelProperty(value = "upgrade metadata")
    @XmlElement(name = "metadata")
    private RestUpgradeMetadata restUpgradeMetadata;

    /**
     * Carries no Swagger property description, unlike the other two fields. It is still serialized
     * because of its XmlElement annotation.
     */
    @XmlElement(name = "readOnlyMode")
    private boolean readOnlyMode;
}
