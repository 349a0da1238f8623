/*
 * Holds one long-running migration task's id, status and start and end times. JAXB binds its
 * fields directly, so getters are not needed.
 */
package com.brineren.confluence.cloud.migration.entity;

import lombok.Data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MigrationTaskRecord {
    String longRunningTaskId;
    MigrationTaskStatus status;
    /**
     * Boxed Long, so a task that has not started or ended can leave its time null.
     */
    Long startedTimestamp;
    Long endedTimestamp;
}
