/*
 * Data holder for a space's upgrade status, stored as JSON by the space upgrade accessor; Lombok
 * supplies accessors, equality and toString, and JAXB binds fields.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor.entity;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.Status;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeTaskRecord {
    private Status status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer numErrors;
}
