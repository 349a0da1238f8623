/*
 * Serializable value of a username plus an optional role name; JAXB marshals the public fields
 * directly through field access, and the Swagger annotations document both as strings.
 */
package com.brineren.workflow.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;

/* approver can be a user or a role of a group
 */
@XmlAccessorType( XmlAccessType.FIELD )
@ApiModel
public class Assignee implements Serializable
{
    @ApiModelProperty( dataType = "string" )
    public String username;

    @Nullable
    @ApiModelProperty( dataType = "string" )
    public String rolename;

    /**
     * JAXB needs this no-arg constructor to build the object before filling its fields.
     */
    public Assignee()
    {
    }

    public Assignee( final String username, final @Nullable String rolename )
    {
        this.username = username;
        this.rolename = rolename;
    }

    @Override
    public String toString()
    {
        // A blank role prints only the username: user "u1" with role "r1" gives "u1 (r1)", while
        // role null or " " gives "u1".
        return StringUtils.isBlank( rolename ) ? username : username + " (" + rolename + ")";
    }
}
