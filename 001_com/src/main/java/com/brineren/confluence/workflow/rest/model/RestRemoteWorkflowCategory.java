/*
 * Lombok generates the accessors and both constructors. Because of field access, JAXB writes id,
 * name and description directly as the category's wire form.
 */
package com.brineren.confluence.workflow.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A category of the remote workflow repository.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RestRemoteWorkflowCategory {

    private String id;
    private String name;
    private String description;

}
