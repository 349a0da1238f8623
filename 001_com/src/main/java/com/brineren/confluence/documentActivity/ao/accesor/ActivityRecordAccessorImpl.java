package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQuery;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityRecordAccessorImpl extends ActiveObjectsAccessor implements ActivityRecordAccessor {
	
	private final static Logger log = LoggerFactory.getLogger(ActivityRecordAccessorImpl.class);

	private final FiltersProcessor filterProcessor;

	/**
	 * Each accessor owns its own FiltersProcessor.
	 */
	public ActivityRecordAccessorImpl() {
		super();
		this.filterProcessor = new FiltersProcessor();
	}

	@Override
	public ActivityRecordEntity create(final BaseActivityRecord record) {
		ActivityRecordEntity entity = (ActivityRecordEntity) getAo().create(ActivityRecordEntity.class
				,	new DBParam(ACTION_SUBTYPE_FIELD, record.getActionSubtype())
				,	new DBParam(ACTION_TYPE_FIELD, record.getActionType())
				,	new DBParam(ACTOR_ID_FIELD, record.getActorId())
				,	new DBParam(SPACE_KEY_FIELD, record.getSpaceKey())
				,	new DBParam(FINAL_VERSION_FIELD, record.isFinalVersion())
				,	new DBParam(MOMENT_FIELD, record.getMoment())
				,	new DBParam(PAGE_ID_FIELD, record.getPageId())
				,	new DBParam(PAGE_VERSION_FIELD, record.getPageVersion())
				,	new DBParam(STATE_ID_FIELD, record.getStateId())
				,	new DBParam(STATE_NAME_FIELD, record.getStateName())
				,	new DBParam(TARGET_ATTACHMENTS_FIELD, record.getTargetAttachments())
				,	new DBParam(APP_VERSION_FIELD, record.getAppVersion())
				,	new DBParam(ORIGIN_FIELD, record.getOrigin()));
		entity.save();
		if(log.isDebugEnabled()) {
			log.debug("Activity record has been created: \n" + record);
		}
		return entity;
	}

	@Override
	public List<BaseActivityRecord> search(final DocumentActivityQuery criteria) {
		// The detail lookup and the main find run inside the same transaction.
		return getAo().executeInTransaction(() -> {

			// addSearchDetails stores the matching activity ids on the criteria filters. It has to
			// run before buildQuery so the filters built there can see those ids.
			if (filterProcessor.needsDetailQuery(criteria)) {
				addSearchDetails(criteria);
			}

			Query query = buildQuery(criteria);

			if(log.isDebugEnabled()) {
				log.debug(MessageFormat.format("Executing AO sql query with this where: {0} with this params: {1} with this join: {2}",
						query.getWhereClause(),
						query.getWhereParams(),
						query.getJoins()));
			}

			return query != null ? Arrays.asList(getAo().find(ActivityRecordEntity.class, query))
					: new ArrayList<>();
		});
	}

	@Override
	@Deprecated
	public List<BaseActivityRecord> search(final ActivitySearchCriteria criteria) {
		return getAo().executeInTransaction(() -> {
			Query query = buildQuery(criteria);
			return query != null ? Arrays.asList(getAo().find(ActivityRecordEntity.class, query))
					: new ArrayList<>();
		});
	}

	@Override
	public void delete(final ActivityDeleteCriteria criteria) {
		getAo().deleteWithSQL(ActivityRecordEntity.class, buildDeleteQuery(criteria));
	}
	
	private Query buildQuery(DocumentActivityQuery criteria) {
		// Asks for five rows more than the requested limit, so a limit of 20 fetches up to 25
		// rows. Rows are ordered by MOMENT and made distinct.
		Query query = Query.select().limit(criteria.getLimit() + 5).order(
				MOMENT_FIELD + " " + toSortDirection(criteria.getSorting())
		).distinct();
		filterProcessor.addFiltersToQuery(query, criteria);
		return query;
	}

	/**
	 * Gives DESC for any value whose string form is "desc" in any letter case, ignoring
	 * surrounding spaces (" Desc " counts). Null or any other value gives ASC.
	 */
	private static String toSortDirection(final Object sorting) {
		return sorting != null && "DESC".equalsIgnoreCase(String.valueOf(sorting).trim()) ? "DESC" : "ASC";
	}

	/**
	 * Only the content id is used. Without it this returns null, and the caller returns an empty
	 * list without querying.
	 */
	private Query buildQuery(final ActivitySearchCriteria searchCriteria) {
		List<Object> values = new ArrayList<>();
		String queryClause = "";

		if (searchCriteria.getContentId() != null) {
			queryClause = PAGE_ID_FIELD + " = ?";
			values.add(searchCriteria.getContentId());
		}

		if(!queryClause.isEmpty()) {
			return Query.select().where(queryClause, values.toArray());
		}

		return null;
	}
	
	private String buildDeleteQuery(final ActivityDeleteCriteria deleteCriteria) {
		String queryClause = "";

		if (deleteCriteria.getContentId() != null) {
			queryClause = PAGE_ID_FIELD + " = " + deleteCriteria.getContentId();
		}

		return queryClause;
	}

	/**
	 * The participant and user lists are looked up separately. Each id list is set only when its
	 * own filter list is non-empty.
	 */
	private void addSearchDetails(final DocumentActivityQuery criteria) {

		final List<BaseActivityDetailsRecord> participantRecords = searchUserDetails(criteria.getFilters().getParticipant());
		if (participantRecords != null) {
			criteria.getFilters().setRecordIdsFromParticipants(
					participantRecords.stream().map(r -> r.getActivity().getId()).collect(Collectors.toList())
			);
		}

		final List<BaseActivityDetailsRecord> userRecords = searchUserDetails(criteria.getFilters().getUser());
		if (userRecords != null) {
			criteria.getFilters().setRecordIdsFromUsers(
					userRecords.stream().map(r -> r.getActivity().getId()).collect(Collectors.toList())
			);
		}
	}

	/**
	 * Returns null rather than an empty list when no users are given. Callers then leave the
	 * matching id list on the filters unset.
	 */
	private List<BaseActivityDetailsRecord> searchUserDetails(List<String> users) {
		if (users == null || users.isEmpty()) {
			return null;
		}
		final Query usersQuery = buildDetailsQuery(users);
		return Arrays.asList(getAo().find(ActivityDetailsRecordEntity.class, usersQuery));
	}

	/**
	 * Adds one placeholder per user, so ["a", "b"] gives VALUE IN (?,?). Only the assignment and
	 * unassignment detail types are matched.
	 */
	private Query buildDetailsQuery(List<String> users) {
		Query query = Query.select().distinct();
		StringBuilder clause = new StringBuilder();
		String placeHolder = users.stream()
				.map(s -> "?")
				.collect(Collectors.joining(","));
		clause.append("VALUE IN (").append(placeHolder).append(") ");
		clause.append("AND ");
		clause.append("TYPE IN ('").
				append(ActionDetail.Type.APPROVAL_USER_ASSIGNED.getValue())
				.append("','")
				.append(ActionDetail.Type.APPROVAL_USER_UNASSIGNED.getValue())
				.append("','")
				.append(ActionDetail.Type.TASK_USER_ASSIGNED.getValue())
				.append("')");
		query.where(clause.toString(), users.toArray());
		return query;
	}
}
