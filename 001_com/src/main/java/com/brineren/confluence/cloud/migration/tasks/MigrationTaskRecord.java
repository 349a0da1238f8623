/*
 * Mutable state shared by migration tasks: task id, status, and start and end times in epoch
 * milliseconds.
 */
package com.brineren.confluence.cloud.migration.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MigrationTaskRecord {
  String longRunningTaskId;
  MigrationTaskStatus status;
  Long startedTimestamp;
  Long endedTimestamp;
}
