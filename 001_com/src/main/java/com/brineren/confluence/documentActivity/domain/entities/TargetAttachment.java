/*
 * One attachment's id and version inside a Target, bound by JAXB through the getters and setters
 * Lombok generates.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
public class TargetAttachment {
    private long targetAttachmentId;
    private int targetAttachmentVersion;
}
