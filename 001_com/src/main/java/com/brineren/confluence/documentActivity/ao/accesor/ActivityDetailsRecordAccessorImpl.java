/*
 * Stores and removes detail rows that belong to an activity record through Active Objects. create
 * inserts one row linked to its activity by id and saves it, and delete removes detail rows
 * through a where clause built from the activity id.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDetailsDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityDetailsRecordAccessorImpl extends ActiveObjectsAccessor implements ActivityDetailsRecordAccessor {

	private final static Logger log = LoggerFactory.getLogger(ActivityDetailsRecordAccessorImpl.class);

	@Override
	public ActivityDetailsRecordEntity create(final BaseActivityDetailsRecord record) {
		// The row is created with its activity link, type, value and key already filled in from
		// the DBParam values.
		ActivityDetailsRecordEntity entity = getAo().create(ActivityDetailsRecordEntity.class
				,	new DBParam("ACTIVITY_ID", record.getActivity().getId())
				,	new DBParam("TYPE", record.getType())
				,	new DBParam("VALUE", record.getValue())
				,	new DBParam("KEY", record.getKey()));
		entity.save();
		if(log.isDebugEnabled()) {
			log.debug("Activity detail record has been created: \n" + record);
		}
		return entity;
	}	

	@Override
	public void delete(final ActivityDetailsDeleteCriteria criteria) {
		getAo().deleteWithSQL(ActivityDetailsRecordEntity.class, buildDeleteQuery(criteria));
	}
	
	/**
	 * A clause is produced only when an activity id is given, for example activity 42 gives
	 * ACTIVITY_ID = '42'; with no id the returned clause is empty.
	 */
	private String buildDeleteQuery(final ActivityDetailsDeleteCriteria deleteCriteria) {
		String queryClause = "";

		if (deleteCriteria.getActivityId() != null) {
			queryClause = "ACTIVITY_ID = '" + deleteCriteria.getActivityId() + "' ";
		}

		return queryClause;
	}
}
