/*
 * Declares the columns of one activity detail row: a typed value tied to its parent activity
 * record, with an optional key.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import com.brineren.confluence.documentActivity.ao.entity.generator.UUIDGenerator;

import net.java.ao.Generator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * Base Interface of Activity Details Records
 */
public interface BaseActivityDetailsRecord {
	/**
	 * The ID is filled with a random UUID string when the row is created, so there is no setter.
	 */
	@NotNull
	@PrimaryKey("ID")
	@Generator(UUIDGenerator.class)
	String getId();

	@NotNull
	String getType();

	void setType(String type);

	/**
	 * Unlimited length; participant values hold comma-separated user keys.
	 */
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getValue();

	void setValue(String value);

	String getKey();

	void setKey(String key);

	ActivityRecordEntity getActivity();

	void setActivity(ActivityRecordEntity activity);
}
