/*
 * Describes the content an activity points at, by id, version and space, with optional attachment
 * entries; JAXB binds it through Lombok-generated accessors.
 */
package com.brineren.confluence.documentActivity.domain.entities;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Target {
    private long targetId;
    private int targetVersion;
    private String spaceKey;
    private Long spaceId;
    private List<TargetAttachment> attachmentList;
}
