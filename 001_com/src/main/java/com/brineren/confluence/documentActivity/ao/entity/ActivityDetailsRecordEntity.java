/*
 * Maps detail records to the CwActivityDetails table, combining a string primary key with the base
 * detail columns.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Table;

/**
 * AO mapper of Activity Details Records
 */
@Table("CwActivityDetails")
public interface ActivityDetailsRecordEntity extends RawEntity<String>, BaseActivityDetailsRecord{
	public static final String ALIAS = "detail";
}
