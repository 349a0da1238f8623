/*
 * Maps activity records to the CwActivity table with a string primary key and the base activity
 * columns.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

/**
 * AO mapper of Activity Records
 */
@Indexes({
		// Indexes on the page and space id columns let lookups by either one use an index.
		@Index(name = "content", methodNames = "getPageId"),
		@Index(name = "space", methodNames = "getSpaceId")
})
@Table("CwActivity")
public interface ActivityRecordEntity extends RawEntity<String>, BaseActivityRecord {
	public static final String ALIAS = "activity";
}
