/*
 * Adds one nullable timestamp to the public activity query; Lombok's @Data generates the getter
 * and setter that JAXB binds through property access.
 */
package com.brineren.confluence.documentActivity.service.model;

import com.brineren.confluence.documentActivity.api.service.model.PublicDocumentActivityQuery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.PROPERTY)
@Data
public class DocumentActivityQuery extends PublicDocumentActivityQuery {
    private Long nextActivityTimestamp;
}
