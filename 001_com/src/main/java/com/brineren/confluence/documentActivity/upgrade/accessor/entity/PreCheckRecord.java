/*
 * Holds one space's upgrade pre-check state. Lombok generates its accessors, equals and hashCode,
 * and Jackson maps it to and from the stored JSON text.
 */
package com.brineren.confluence.documentActivity.upgrade.accessor.entity;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheckStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data @XmlAccessorType(XmlAccessType.FIELD) public class PreCheckRecord {
    private PreCheckStatus status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer numErrors;
}
