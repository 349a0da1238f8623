/*
 * Field-access JAXB data holder for an attachment activity task's id, status, and start and end
 * timestamps, with accessors generated by Lombok.
 */
package com.brineren.confluence.cloud.migration.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class AttachActivityTaskRecord {

    String longRunningTaskId;

    AttachActivityTaskStatus status;

    Long startedTimestamp;

    Long endedTimestamp;
}
