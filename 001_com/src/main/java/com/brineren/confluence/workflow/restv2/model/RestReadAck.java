/*
 * Holds data bound field by field under JAXB field access and by Jackson: user and group item
 * lists, a due date kept as a string, two flags, and a list of typed conditions.
 */
package com.brineren.confluence.workflow.restv2.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestReadAck {

    public RestItemList users;
    public RestItemList groups;
    public String dueDate;
    public boolean approverRequestOption;
    public boolean changeDueDate;
    
    /**
     * Each condition's JSON object carries a "type" property naming its subclass, so "type":
     * "group" maps to RestCondition.GroupCondition and "user" maps to RestCondition.UserCondition.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            include = JsonTypeInfo.As.PROPERTY,
            property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
            @JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group")
    })
    public List<RestCondition> conditions;
    
}
