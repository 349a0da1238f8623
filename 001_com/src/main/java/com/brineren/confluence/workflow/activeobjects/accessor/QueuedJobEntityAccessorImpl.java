package com.brineren.confluence.workflow.activeobjects.accessor;

import com.brineren.confluence.util.ActiveObjectsAccessor;
import com.brineren.confluence.workflow.activeobjects.entity.QueuedJobEntity;
import com.brineren.confluence.workflow.tasks.model.QueuedJobModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Active Object service for {@link QueuedJobEntity}
 */
@Component
public class QueuedJobEntityAccessorImpl extends ActiveObjectsAccessor implements QueuedJobEntityAccessor
{
	private static final Logger log = LoggerFactory.getLogger(QueuedJobEntityAccessorImpl.class);

	/**
	 * Adds new QueuedJobModel entity to the db.
	 *
	 * @param jobType
	 * @param jobData
	 * @return
	 */
	@Override
	public QueuedJobEntity add(JobType jobType, QueuedJobModel jobData)
	{
		// Both columns are NOT NULL, so they are passed at creation. The job data is stored as the
		// JSON form of the model's bean properties.
		final QueuedJobEntity queuedJobEntity = getAo()
			.create(QueuedJobEntity.class, new DBParam("JOB_TYPE", jobType.toString()),
					new DBParam("JOB_DATA", new JSONObject(jobData).toString()));
		queuedJobEntity.save();
		if (log.isDebugEnabled()) {
			log.debug("Queued Job has been stored: \njobType: " + jobType + "jobData: " + new JSONObject(jobData));
		}
		return queuedJobEntity;
	}

	/**
	 * Retrieves all entities matching given types (with the given limit)
	 * @param jobTypes - job's types
	 * @param limit - maximum number of items
	 * @return list of matched entities
	 */
	@Override
	public List<QueuedJobEntity> findAll(String[] jobTypes, int limit)
	{
		// One "?" per type, bound in the same order. For example, {"WorkflowAction",
		// "PdfExportAction"} gives "?,?".
		String placeholderCommaList = Arrays.stream(jobTypes)
											.map(jobType -> "?")
											.collect(Collectors.joining(","));
		// Ascending ID returns the oldest queued jobs first within the limit. The copy into an
		// ArrayList gives callers a mutable list.
		List<QueuedJobEntity> list = new ArrayList<>(Arrays.asList(getAo()
			.find(QueuedJobEntity.class, Query.select()
											  .where("JOB_TYPE IN (" + placeholderCommaList + ")", (Object[])jobTypes)
											  .order("ID ASC")
											  .limit(limit))));
		if (log.isDebugEnabled()) {
			log.debug("Number of queued jobs entities retrieved: " + list.size());
		}
		return list;
	}

	/**
	 * Remove entity from the db
	 * @param queuedJobEntity - entity to remove
	 */
	@Override
	public void delete(QueuedJobEntity queuedJobEntity)
	{
		// A null entity is ignored rather than passed to Active Objects.
		if (queuedJobEntity != null)
		{
			getAo().delete(new RawEntity[]{queuedJobEntity});
			if (log.isDebugEnabled())
			{
				log.debug("Queued Job entity with id \"" + queuedJobEntity.getID() + "\" deleted.");
			}
		}
	}
	
}
