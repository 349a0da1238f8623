/*
 * Reads and writes activity records through Active Objects. The query-based search first turns
 * user and participant filters into activity ids from the detail table, then has FiltersProcessor
 * add a where clause for each active filter to a sorted, limited, distinct query. Approval search
 * and the older criteria search build their own parameterised where clauses, and every search runs
 * in a transaction. Deletes go by content id or, when only a space is given, by space id; update
 * moves all records of a page to a new space.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityUpdateCriteria;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityDetailsRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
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

	/**
	 * Built once in the constructor and reused by every query-based search.
	 */
	private final FiltersProcessor filterProcessor;

	public ActivityRecordAccessorImpl() {
		super();
		this.filterProcessor = new FiltersProcessor();
	}

	@Override
	public ActivityRecordEntity create(final BaseActivityRecord record) {
		ActivityRecordEntity entity = getAo().create(ActivityRecordEntity.class
				,	new DBParam(ACTION_SUBTYPE_FIELD, record.getActionSubtype())
				,	new DBParam(ACTION_TYPE_FIELD, record.getActionType())
				,	new DBParam(ACTOR_ID_FIELD, record.getActorId())
				,	new DBParam(SPACE_ID_FIELD, record.getSpaceId())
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
	public List<BaseActivityRecord> search(final InternalDocumentActivityQuery criteria) {
		return getAo().executeInTransaction(() -> {

			// The detail lookup has to run before buildQuery, because it writes the matching
			// activity ids into the criteria's filters, and that same criteria object is then
			// handed to the filter builders.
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
	public List<BaseActivityRecord> searchByApproval(final ApprovalActivitySearchCriteria criteria) {
		return getAo().executeInTransaction(() -> {
			// The records of the approval are those with an approval-name detail of that name.
			ActivityDetailsRecordEntity[] details = getAo().find(ActivityDetailsRecordEntity.class, Query.select()
					.where("TYPE = ? AND VALUE = ?", ActionDetailType.APPROVAL_NAME.getValue(), criteria.getApprovalName()));
			// Values are added in the same order as the placeholders: the content id first, then
			// one activity id per detail, then the subtypes. For content 10, details of activities
			// 4 and 9 and subtype x, the clause is PAGE_ID = ? AND ID IN (?,?) AND ACTION_SUBTYPE
			// IN (?) with values 10, 4, 9, x.
			List<Object> values = new ArrayList<>();
			StringBuilder clause = new StringBuilder(PAGE_ID_FIELD + " = ?");
			values.add(criteria.getContentId());
			// With no matching details the list becomes IN (NULL), which matches no row, so the
			// search returns an empty list.
			clause.append(" AND ID IN (").append(placeHolders(details.length, "NULL")).append(")");
			Arrays.stream(details).forEach(detail -> values.add(detail.getActivity().getId()));
			if (criteria.getActionSubType() != null && !criteria.getActionSubType().isEmpty()) {
				// This branch is reached only with a non-empty list, so the null fallback of
				// placeHolders is not used here.
				clause.append(" AND " + ACTION_SUBTYPE_FIELD + " IN (").append(placeHolders(criteria.getActionSubType().size(), null)).append(")");
				values.addAll(criteria.getActionSubType());
			}
			// Latest first.
			return Arrays.asList(getAo().find(ActivityRecordEntity.class,
					Query.select().where(clause.toString(), values.toArray()).order(MOMENT_FIELD + " DESC")));
		});
	}

	/**
	 * Builds count comma-separated question marks, e.g. 3 gives ?,?,?; a count of zero returns
	 * whenNone instead.
	 */
	private static String placeHolders(int count, String whenNone) {
		return count == 0 ? whenNone : String.join(",", java.util.Collections.nCopies(count, "?"));
	}

	@Override
	public void delete(final ActivityDeleteCriteria criteria) {
		// A space id on its own deletes every record of that space with a bound parameter; once a
		// content id is given, the space id is ignored and only that page's records are deleted.
		if (criteria.getContentId() == null && criteria.getSpaceId() != null) {
			getAo().deleteWithSQL(ActivityRecordEntity.class, SPACE_ID_FIELD + " = ?", criteria.getSpaceId());
			return;
		}
		getAo().deleteWithSQL(ActivityRecordEntity.class, buildDeleteQuery(criteria));
	}

	@Override
	public void update(final ActivityUpdateCriteria criteria) {
		// All records of the page are loaded and each is saved in turn inside one transaction; the
		// callback returns null because executeInTransaction needs a return value.
		getAo().executeInTransaction(() -> {
			for (ActivityRecordEntity entity : getAo().find(ActivityRecordEntity.class,
					Query.select().where(PAGE_ID_FIELD + " = ?", criteria.getContentId()))) {
				entity.setSpaceId(criteria.getTargetSpaceId());
				entity.save();
			}
			return null;
		});
	}
	
	private Query buildQuery(InternalDocumentActivityQuery criteria) {
		// The row limit is the requested limit plus five, e.g. 20 gives at most 25 rows. Rows are
		// ordered by moment in the direction from toSortDirection before the filters add their
		// where clause.
		Query query = Query.select().limit(criteria.getLimit() + 5).order(
				MOMENT_FIELD + " " + toSortDirection(criteria.getOrder())
		).distinct();
		filterProcessor.addFiltersToQuery(query, criteria);
		return query;
	}

	private static String toSortDirection(final Object sorting) {
		// Only a value that reads DESC, ignoring case and surrounding spaces, sorts descending: "
		// desc " gives DESC, while null or "down" gives ASC.
		return sorting != null && "DESC".equalsIgnoreCase(String.valueOf(sorting).trim()) ? "DESC" : "ASC";
	}

	/**
	 * Every criterion that is set must match, oldest first. Without any this returns null, and the
	 * caller returns an empty list without querying.
	 */
	private Query buildQuery(final ActivitySearchCriteria searchCriteria) {
		List<Object> values = new ArrayList<>();
		String queryClause = "";

		if (searchCriteria.getContentId() != null) {
			queryClause = PAGE_ID_FIELD + " = ?";
			values.add(searchCriteria.getContentId());
		}
		queryClause = addClause(queryClause, values, SPACE_ID_FIELD, searchCriteria.getSpaceId());
		queryClause = addClause(queryClause, values, STATE_ID_FIELD, searchCriteria.getStateId());
		queryClause = addClause(queryClause, values, STATE_NAME_FIELD, searchCriteria.getStateName());

		if(!queryClause.isEmpty()) {
			return Query.select().where(queryClause, values.toArray()).order(MOMENT_FIELD + " ASC");
		}

		return null;
	}
	
	/**
	 * Appends field = ? (joined with AND when a clause already exists) and records the value at
	 * the matching position; a null value leaves both unchanged. For content 7 and space 3 the
	 * clause becomes PAGE_ID = ? AND SPACE_ID = ? with values 7, 3.
	 */
	private static String addClause(String queryClause, List<Object> values, String field, Object value) {
		if (value == null) {
			return queryClause;
		}
		values.add(value);
		return (queryClause.isEmpty() ? "" : queryClause + " AND ") + field + " = ?";
	}

	private String buildDeleteQuery(final ActivityDeleteCriteria deleteCriteria) {
		String queryClause = "";

		if (deleteCriteria.getContentId() != null) {
			// Only the content id narrows the delete, e.g. content 15 gives PAGE_ID = 15.
			queryClause = PAGE_ID_FIELD + " = " + deleteCriteria.getContentId();
		}

		return queryClause;
	}

	/**
	 * Each non-empty user list is looked up in the detail table and stored back as the ids of the
	 * activities those details belong to. An empty or missing list skips its setter, so those
	 * record ids stay as they were.
	 */
	private void addSearchDetails(final InternalDocumentActivityQuery criteria) {

		final List<BaseActivityDetailsRecord> participantRecords = searchUserDetails(criteria.getFilters().getParticipants());
		if (participantRecords != null) {
			criteria.getFilters().setRecordIdsFromParticipants(
					participantRecords.stream().map(r -> r.getActivity().getId()).collect(Collectors.toList())
			);
		}

		final List<BaseActivityDetailsRecord> userRecords = searchUserDetails(criteria.getFilters().getUsers());
		if (userRecords != null) {
			criteria.getFilters().setRecordIdsFromUsers(
					userRecords.stream().map(r -> r.getActivity().getId()).collect(Collectors.toList())
			);
		}
	}

	private List<BaseActivityDetailsRecord> searchUserDetails(List<String> users) {
		if (users == null || users.isEmpty()) {
			return null;
		}
		final Query usersQuery = buildDetailsQuery(users);
		return Arrays.asList(getAo().find(ActivityDetailsRecordEntity.class, usersQuery));
	}

	/**
	 * Matches detail rows whose value is one of the given users and whose type is one of three
	 * assignment types. For users a and b the clause is VALUE IN (?,?) AND TYPE IN (...), with a
	 * and b bound in list order.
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
				append(ActionDetailType.APPROVAL_USER_ASSIGNED.getValue())
				.append("','")
				.append(ActionDetailType.APPROVAL_USER_UNASSIGNED.getValue())
				.append("','")
				.append(ActionDetailType.TASK_USER_ASSIGNED.getValue())
				.append("')");
		query.where(clause.toString(), users.toArray());
		return query;
	}
}
