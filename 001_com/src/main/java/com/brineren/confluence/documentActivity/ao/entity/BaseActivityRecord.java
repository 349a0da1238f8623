/*
 * Declares the columns of one activity record: when it happened, who did it, which page version
 * and space it touched, and the action type and subtype. The publish flag and the state id and
 * name have their own columns. All other details live in child detail rows, reached through
 * getActivityDetails.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import com.brineren.confluence.documentActivity.ao.entity.generator.UUIDGenerator;

import net.java.ao.Generator;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * Base Interface of Activity Records
 */
public interface BaseActivityRecord {
	@NotNull
	@PrimaryKey("ID")
	@Generator(UUIDGenerator.class)
	String getId();

	@NotNull
	Long getMoment();

	void setMoment(Long moment);

	@NotNull
	String getActorId();

	void setActorId(String actor);

	@NotNull
	Long getPageId();

	void setPageId(Long pages);

	@NotNull
	Integer getPageVersion();

	void setPageVersion(Integer version);

	@NotNull
	Boolean isFinalVersion();

	void setFinalVersion(Boolean isPublished);

	/**
	 * JSON array of target attachments, written and read by the mapper; null when there are none.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getTargetAttachments();

	void setTargetAttachments(String attachments);

	Long getStateId();

	void setStateId(Long stateId);

	String getStateName();

	void setStateName(String name);

	@NotNull
	String getActionType();

	void setActionType(String type);

	@NotNull
	String getActionSubtype();

	void setActionSubtype(String subtype);

	/**
	 * Filled from the detail rows whose activity points at this record.
	 */
	@OneToMany
	ActivityDetailsRecordEntity[] getActivityDetails();

	@NotNull
	Long getSpaceId();

	void setSpaceId(Long space);

	/**
	 * Holds the string value of an ActivityRecordOrigin constant.
	 */
	String getOrigin();

	void setOrigin(String origin);

	String getAppVersion();

	void setAppVersion(String appVersion);
}
