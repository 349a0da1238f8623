/*
 * Wraps a single URI, written by JAXB as an href attribute and typed as a string in the Swagger
 * model.
 */
package com.brineren.confluence.workflow.rest.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URI;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Generic link
 */
@ApiModel
public class Link {

    @XmlAttribute
    @ApiModelProperty(dataType = "string")
    public final URI href;

    /**
     * Leaves href null so frameworks that need a no-argument constructor can create the object;
     * the field is final, so nothing can set it afterwards.
     */
    public Link() {
        this.href = null;
    }

    /**
     * Rejects null with NullPointerException, so a link built this way always has a target.
     */
    public Link(URI href) {
        if (href == null)
            throw new NullPointerException();
        this.href = href;
    }
}
