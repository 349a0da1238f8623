/*
 * Marks the task record for the attach-activity migration step. It adds no fields and inherits the
 * task id, status and timestamps from MigrationTaskRecord.
 */
package com.brineren.confluence.cloud.migration.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode(callSuper = false)
public class AttachActivityTaskRecord extends MigrationTaskRecord {
}
