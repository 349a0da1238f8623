package com.brineren.confluence.workflow.activeobjects.accessor;

import com.atlassian.activeobjects.tx.Transactional;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

import java.util.List;

/**
 * Interface for QueuedJobEntityAccessorImpl
 *
 */
@Transactional
public interface QueuedJobEntityAccessor
{
	/**
	 * Each value's string is what gets stored in the JOB_TYPE column, so renaming one would stop
	 * existing rows from mapping back to a constant.
	 */
	public enum JobType
	{
		WORKFLOW_ACTION("WorkflowAction"), WORKFLOW_LABELLED_ACTION("WorkflowLabelledAction"), PDF_EXPORT_ACTION("PdfExportAction"), SNAPSHOT("Snapshot");

		private String type;

		JobType(String type)
		{
			this.type = type;
		}

		public String getType() {
			return type;
		}

		@Override
		public String toString() {
			return getType();
		}

		/**
		 * Returns null for an unknown string or a null argument, so callers must handle a missing
		 * match.
		 */
		public static JobType getJobType(String type)
		{
			for (JobType jobType:JobType.values()) {
				if (jobType.getType().equals(type)) {
					return jobType;
				}
			}
			return null;
		}
	}

	/**
	 * Adds new QueuedJobModel entity to the db
	 *
	 * @param jobType
	 * @param jobData
	 * @return
	 */
	QueuedJobEntity add(JobType jobType, QueuedJobModel jobData);

	/**
	 * Retrieves all entities matching given types (with the given limit)
	 * @param jobTypes - job's types
	 * @param limit - maximum number of items
	 * @return list of matched entities
	 */
	List<QueuedJobEntity> findAll(String[] jobTypes, int limit);

	/**
	 * Remove entity from the db
	 * @param queuedJobEntity - entity to remove
	 */
	void delete(QueuedJobEntity queuedJobEntity);
}
