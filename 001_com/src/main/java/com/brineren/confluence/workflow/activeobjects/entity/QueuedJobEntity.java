package com.brineren.confluence.workflow.activeobjects.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Maps a queue entry.
 * 
 */
@Table("CwQueuedJob")
public interface QueuedJobEntity extends Entity
{

	/**
	 * 
	 * @return the job type
	 */
	@NotNull
	String getJobType();

	/**
	 * Set the job type
	 * @param jobType - job type
	 */
	void setJobType(String jobType);

	/**
	 * @return the job data
	 */
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	String getJobData();

	/**
	 * Set the job data
	 * @param jobData - job data
	 */
	void setJobData(String jobData);
}
