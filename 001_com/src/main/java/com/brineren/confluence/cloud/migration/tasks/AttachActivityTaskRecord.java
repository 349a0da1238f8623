/*
 * Record type for the activity-attachment task, carrying the shared status and timestamp fields.
 */
package com.brineren.confluence.cloud.migration.tasks;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class AttachActivityTaskRecord extends MigrationTaskRecord {}
