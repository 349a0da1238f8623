/*
 * Persists and queries Read and Acknowledge records as Active Objects entities. Every write goes
 * through createOrUpdate, which creates a row when the record has no id and updates the stored row
 * otherwise. Batch saves and updateReadAckUsers do all their writes inside one transaction.
 * Search, count and criteria-based delete share buildQuery, which turns the criteria into a
 * parameterized WHERE clause, or null when no criterion is set. close and closeExtraRecords mark
 * records CLOSED and stamp a single epoch-millisecond time per call.
 */
package com.brineren.confluence.readack.activeObjects.accessor;

import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.activeObjects.entity.ReadAckRecordEntity;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckSearchFilter;
import com.brineren.confluence.readack.model.ReadAckStatusType.UserStatusType;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.ActiveObjectsAccessor;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckRecordAccessorImpl extends ActiveObjectsAccessor implements
		ReadAckRecordAccessor {

	private final static Logger log = LoggerFactory.getLogger(ReadAckRecordAccessorImpl.class);

	@Override
	public BaseReadAckRecord save(BaseReadAckRecord baseReadAckRecord) {
		return getAo().executeInTransaction(() -> createOrUpdate(baseReadAckRecord));
	}

	
	@Override
	public List<BaseReadAckRecord> save(List<BaseReadAckRecord> ackRecords) {
		
		// Every record is saved inside the same transaction, and results keep the input order.
		return getAo().executeInTransaction(() -> {
				
				List<BaseReadAckRecord> results = new ArrayList<>();
				
				for (BaseReadAckRecord record: ackRecords) {
					
					results.add(createOrUpdate(record));
				
				}
				
				return results;
				
		});
		
		
	}

	private BaseReadAckRecord createOrUpdate(BaseReadAckRecord baseReadAckRecord) {
		// A null id means the record has never been stored; any other id is treated as an existing
		// row.
		return baseReadAckRecord.getId() == null ? createRecord(baseReadAckRecord) : updateRecord(baseReadAckRecord);
	}

	private BaseReadAckRecord createRecord(BaseReadAckRecord baseReadAckRecord) {
		// The acknowledged and closed timestamps always start as null, whatever the input holds.
		// The returned value is the new entity, which carries the generated id, not the input
		// object.
		ReadAckRecordEntity newRecord = getAo().create(ReadAckRecordEntity.class,
				new DBParam(USERKEY_FIELD, baseReadAckRecord.getUserKey()),
				new DBParam(PAGEID_FIELD, baseReadAckRecord.getPageId()),
				new DBParam(PAGEVERSION_FIELD, baseReadAckRecord.getPageVersion()),
				new DBParam(PAGESTATEID_FIELD, baseReadAckRecord.getPageStateId()),
				new DBParam(STATUS_FIELD, baseReadAckRecord.getStatus()),
				new DBParam(DUE_DATE_FIELD, baseReadAckRecord.getDueDateTimestamp()),
				new DBParam(CREATION_DATE_FIELD, baseReadAckRecord.getCreationTimestamp()),
				new DBParam(ACK_DATE_FIELD, null),
				new DBParam(CLOSED_DATE_FIELD, null), 
				new DBParam(ASSIGNMENT_TYPE,baseReadAckRecord.getAssignmentType())
		
			);
		
		
		newRecord.save();
		if (log.isDebugEnabled()){
			log.debug("ReadAck record has been created: \n" + baseReadAckRecord);
		}
		return newRecord;
	}

	private BaseReadAckRecord updateRecord(BaseReadAckRecord baseReadAckRecord) {
		// A row with this id must exist, because the status comparison below reads the loaded
		// entity. User key, page id, page state id, assignment type and creation time are never
		// changed on update.
		ReadAckRecordEntity record = getAo().get(ReadAckRecordEntity.class, baseReadAckRecord.getId());

		// The input status must not be null, since equals is called on it.
		if (!baseReadAckRecord.getStatus().equals(record.getStatus()))
			record.setStatus(baseReadAckRecord.getStatus());

		// A null due date in the input clears the stored one. For example, stored 1000 with input
		// null becomes null, while stored 1000 with input 2000 becomes 2000.
		if ((baseReadAckRecord.getDueDateTimestamp() != null && !baseReadAckRecord.getDueDateTimestamp().equals(record.getDueDateTimestamp()))
				|| baseReadAckRecord.getDueDateTimestamp() == null )
			record.setDueDateTimestamp(baseReadAckRecord.getDueDateTimestamp());

		// A null input leaves the stored acknowledged time unchanged, so it cannot be cleared
		// through this method.
		if (baseReadAckRecord.getAcknowledgedTimestamp() != null
				&& !baseReadAckRecord.getAcknowledgedTimestamp().equals(record.getAcknowledgedTimestamp()))
			record.setAcknowledgedTimestamp(baseReadAckRecord.getAcknowledgedTimestamp());

		// As with the acknowledged time, a null closed time in the input never clears the stored
		// value.
		if (baseReadAckRecord.getClosedTimestamp() != null && !baseReadAckRecord.getClosedTimestamp().equals(record.getClosedTimestamp()))
			record.setClosedTimestamp(baseReadAckRecord.getClosedTimestamp());

		// The page version is filled in only while the stored one is null and is never overwritten
		// afterwards. For example, stored 3 with input 4 stays 3.
		if ((baseReadAckRecord.getPageVersion() != null && record.getPageVersion() == null))
			record.setPageVersion(baseReadAckRecord.getPageVersion());

		record.save();
		if (log.isDebugEnabled()){
			log.debug("ReadAck record has been updated: \n" + baseReadAckRecord);
		}
		return record;
	}

	@Override
	public List<BaseReadAckRecord> close(int pageStateId, List<Long> pageIds) {
		// Every record closed in this call gets the same closed timestamp.
		LocalDateTime closeDate = LocalDateTime.now();
		List<UserStatusType> filterStatuses = Collections.singletonList(UserStatusType.PENDING);

		// One placeholder is written per page id and per status. For example, page ids [10, 11]
		// give "PAGE_ID IN (?,?) AND PAGE_STATE_ID = ? AND STATUS IN (?)".
		String whereQuery = PAGEID_FIELD + " IN (" + pageIds.stream().map(p -> "?").collect(Collectors.joining(","))
				+ ") AND " + PAGESTATEID_FIELD + " = ? " + "AND " + STATUS_FIELD + " IN ("
				+ filterStatuses.stream().map(s -> "?").collect(Collectors.joining(",")) + ")";
		// Bind values are added in placeholder order: page ids, then the page state id, then the
		// statuses.
		List<Object> variables = new ArrayList<>();
		variables.addAll(pageIds);
		variables.add(pageStateId);
		variables.addAll(filterStatuses);
		
		// Only PENDING records matching both the page ids and the page state are changed, so
		// records already closed or acknowledged keep their state and timestamps.
		return getAo().executeInTransaction(() -> {
			List<BaseReadAckRecord> result = new ArrayList<>();
			ReadAckRecordEntity[] readAckRecords = getAo().find(ReadAckRecordEntity.class,
					Query.select().where(whereQuery, variables.toArray()));
			for (ReadAckRecordEntity record : readAckRecords) {
				record.setStatus(UserStatusType.CLOSED);
				record.setClosedTimestamp(TimerUtils.toEpochMilli(closeDate));
				record.save();
				result.add(record);
				if (log.isDebugEnabled()){
					log.debug("ReadAck record has been closed: \n" + record);
				}
			}
			
			return result;
		});
		
	}

	
	@Override
	public void closeExtraRecords(List<BaseReadAckRecord> usersToClose) {
		
		LocalDateTime now = LocalDateTime.now();
		
		getAo().executeInTransaction(() -> {
			
			usersToClose
				.stream()
				.forEach( 
						r -> {
							// Records are reloaded by id, and ids with no row are skipped
							// silently. The stored status is not checked, so any existing record
							// becomes CLOSED.
							ReadAckRecordEntity record = getAo().get(ReadAckRecordEntity.class, r.getId());
							if (record != null) {
								record.setStatus(UserStatusType.CLOSED);
								record.setClosedTimestamp(TimerUtils.toEpochMilli(now));
								record.save();							
							}
						});
			
			return null;
		});
		
	}

	
	@Override
	public void delete(Long id) {
		getAo().executeInTransaction(() -> {
			deleteById(id);
			return null;
		});
	}

	private void deleteById(Long id) {
		// An id with no row makes this a no-op, and the debug line then logs null.
		ReadAckRecordEntity record = getAo().get(ReadAckRecordEntity.class, id);
		if (record != null) {
			getAo().delete(record);
		}

		if (log.isDebugEnabled()){
			log.debug("ReadAck record has been deleted: \n" + record);
		}

	}

	@Override
	public void delete(ReadAckSearchCriteria searchCriteria) {
		
		getAo().executeInTransaction(() -> {
			// Empty criteria produce a null query, so nothing is deleted instead of the whole
			// table.
			Query query = buildQuery(searchCriteria);
			if (query != null) {
				ReadAckRecordEntity[] records = getAo().find(ReadAckRecordEntity.class, query);
				getAo().delete(records);
			}
			return null;
		});
	
	}
	

	@Override
	public List<BaseReadAckRecord> search(ReadAckSearchCriteria searchCriteria) {
		// Without a filter, results come back with no ordering, offset or limit applied.
		return search(searchCriteria,null);
	}
	
	@Override
	public List<BaseReadAckRecord> search(ReadAckSearchCriteria searchCriteria, ReadAckSearchFilter searchFilter) {
		
		return getAo().executeInTransaction(() -> {
			Query query = buildQuery(searchCriteria);
			
			// Filters are applied only when the criteria produced a query, so empty criteria
			// return an empty list even when a filter is given.
			if (searchFilter != null && query != null) {
				query = applyFilters(searchFilter,query);
			}
			
			// Arrays.asList returns a fixed-size list backed by the found array.
			return query != null ? Arrays.asList(getAo().find(ReadAckRecordEntity.class, query)) : new ArrayList<>();
			
	
	});
	
	}
	
	
	@Override
	public Long count(ReadAckSearchCriteria searchCriteria) {
		
		return getAo().executeInTransaction(() -> {
			Query query = buildQuery(searchCriteria);
			// Empty criteria count as zero matches; otherwise the int count is widened to Long.
			return query != null ? (long)getAo().count(ReadAckRecordEntity.class, query) : 0L;		
	});
	
	}


	@Override
	public List<Long> getOverduePages() {
	 
		LocalDateTime now = LocalDateTime.now();
		
		// A record is overdue when it is PENDING and its due date is strictly earlier than now in
		// epoch milliseconds.
		String whereQuery = STATUS_FIELD + " = ? AND " + DUE_DATE_FIELD + " < ?";


		// Only the page id column is selected, and rows are ordered by ascending due date so that
		// the earliest-due pages come first.
		Query query = Query.select(
								PAGEID_FIELD)
		                         .where(
		                        		  whereQuery,
		                              new Object[] {
		                                      UserStatusType.PENDING,
		                                      TimerUtils.toEpochMilli(now)
		                              })
		                         .order(DUE_DATE_FIELD + " ASC");
		
		ReadAckRecordEntity[] entities = getAo().find(ReadAckRecordEntity.class,query);

		// distinct keeps the first occurrence of each page. For example, rows for page 5 (due
		// 100), page 7 (due 200) and page 5 (due 300) give [5, 7].
		return Arrays.asList(entities).stream().map(e -> e.getPageId()).distinct().collect(Collectors.toList());
		
	}

	
	@Override
	public List<BaseReadAckRecord> updateReadAckUsers(List<BaseReadAckRecord> usersToDelete, List<BaseReadAckRecord> usersToAdd) {
		
		// Records to delete are saved first, then records to add, all in one transaction. The
		// filter checks the status of each saved entity, so records stored as DELETED are left out
		// of the result.
		return getAo().executeInTransaction(() ->
				
			Stream.concat(usersToDelete.stream(), usersToAdd.stream())
			.map(this::createOrUpdate)
			.filter(ackRecord -> ackRecord.getStatus() != UserStatusType.DELETED)
			.collect(Collectors.toList())
			
		);
			
	}
	
	/**
	 * Each set criterion appends an AND-joined clause and its bind values in matching order. A
	 * single value wins over its list form: user key over user keys, page id over page ids, id
	 * over ids, status over status types. For example, user key "u", page ids [1, 2] and status
	 * PENDING give "USER_KEY = ? AND PAGE_ID IN (?,?) AND STATUS = ?" with values [u, 1, 2,
	 * PENDING].
	 */
	private Query buildQuery(ReadAckSearchCriteria searchCriteria){
		
		
		List<Object> variables = new ArrayList<>();
		 
		String whereQuery = "";
		// A blank user key counts as absent, so the user keys list is checked instead.
		if (StringUtils.isNotBlank(searchCriteria.getUserKey())){
			whereQuery = USERKEY_FIELD + " = ?";
			variables.add(searchCriteria.getUserKey());

		} else if (searchCriteria.getUserKeys() != null && !searchCriteria.getUserKeys().isEmpty()){
			
			StringJoiner joiner = new StringJoiner(",");
			for (String key: searchCriteria.getUserKeys()) {
				String s = "?";
				joiner.add("?");
				variables.add(key);
			}

			String partialClause = USERKEY_FIELD + " IN (" + joiner + ")";
			whereQuery += whereQuery.isEmpty() ? partialClause : " AND " + partialClause;
		}
		  
		
		if (searchCriteria.getPageId() != null){
			String partialClause = PAGEID_FIELD + " = ?";
			whereQuery += whereQuery.isEmpty() ? PAGEID_FIELD + " = ?" : " AND " + PAGEID_FIELD + " = ?" ;
			variables.add(searchCriteria.getPageId());
		} else if (searchCriteria.getPageIds() != null
		    && !searchCriteria.getPageIds().isEmpty()){
			
			StringJoiner joiner = new StringJoiner(",");
			for (Long pageId: searchCriteria.getPageIds()) {
				String s = "?";
				joiner.add("?");
				variables.add(pageId);				
				
			}

			String partialClause = PAGEID_FIELD + " IN (" + joiner + ")";
			whereQuery += whereQuery.isEmpty() ? partialClause : " AND " + partialClause;
			
		}
		  
		
		if (searchCriteria.getId() != null){
			String partialClause = ID_FIELD + " = ?";
			whereQuery += whereQuery.isEmpty() ? ID_FIELD + " = ?" : " AND " + ID_FIELD + " = ?" ;
			variables.add(searchCriteria.getId());
		} else if (searchCriteria.getIds() != null
		    && !searchCriteria.getIds().isEmpty()){
			
			StringJoiner joiner = new StringJoiner(",");
			for (Long fieldId: searchCriteria.getIds()) {
				String s = "?";
				joiner.add("?");
				variables.add(fieldId);				
				
			}

			String partialClause = ID_FIELD + " IN (" + joiner + ")";
			whereQuery += whereQuery.isEmpty() ? partialClause : " AND " + partialClause;
			
		}
		
		// The page state id has no list form and is matched only by equality.
		if (searchCriteria.getPageStateId() != null){
			String partialClause = PAGESTATEID_FIELD + " = ?";
			whereQuery += whereQuery.isEmpty() ? PAGESTATEID_FIELD + " = ?" : " AND " + PAGESTATEID_FIELD + " = ?" ;
			variables.add(searchCriteria.getPageStateId());
		}

		if (searchCriteria.getStatus() != null){
			
			String partialClause = STATUS_FIELD + " = ?";
			whereQuery += whereQuery.isEmpty() ? STATUS_FIELD + " = ?" : " AND " + STATUS_FIELD + " = ?" ;
			variables.add(searchCriteria.getStatus());

		} else if (CollectionUtils.isNotEmpty(searchCriteria.getStatusTypes())){

			StringJoiner joiner = new StringJoiner(",");
			for (UserStatusType status: searchCriteria.getStatusTypes()) {
				String s = "?";
				joiner.add("?");
				variables.add(status);				
			}

			String partialClause = STATUS_FIELD + " IN (" + joiner + ")";
			whereQuery += whereQuery.isEmpty() ? partialClause : " AND " + partialClause;
			
		}
		
		if (searchCriteria.getAssignmentType() != null){

			String partialClause = ASSIGNMENT_TYPE + " = ?";
			whereQuery += whereQuery.isEmpty() ? ASSIGNMENT_TYPE + " = ?" : " AND " + ASSIGNMENT_TYPE + " = ?" ;
			variables.add(searchCriteria.getAssignmentType());
		}

		// Returns null when no criterion was set; every caller treats that as "match nothing".
		if (!whereQuery.isEmpty()) {
			Query query = Query.select()
					.where(whereQuery, variables.toArray());
			return query;
		}

		return null;
	}
	
	/**
	 * Offset is applied for any value of zero or more, while limit applies only when it is
	 * positive, so a limit of 0 or less means no limit. Order entries are joined in the map's
	 * iteration order, for example "DUE_DATE_TIMESTAMP ASC,ID DESC".
	 */
	private Query applyFilters(ReadAckSearchFilter filter, Query query) {
		
		if (filter.getOrderBy() != null) {
			String orderQuery = filter.getOrderBy()
					.entrySet()
					.stream()
					.map(this::joinWithSpace)
					.collect(Collectors.joining(","));
			query = query.order(orderQuery);
		}
		
		if (filter.getOffset() >= 0) {
			query = query.offset(filter.getOffset());
		}
		
		if (filter.getLimit() > 0) {
			query = query.limit(filter.getLimit());
		}
		
		
		return query;
	}
	

	/**
	 * Turns an orderBy entry of field name and direction into one ORDER BY term such as "ID DESC".
	 */
	private String joinWithSpace(Map.Entry<String,String> entry) {
		return String.join(" ",entry.getKey(),entry.getValue());
	}


}
