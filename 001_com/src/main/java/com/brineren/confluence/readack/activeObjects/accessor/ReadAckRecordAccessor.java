package com.brineren.confluence.readack.activeObjects.accessor;

import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckSearchFilter;

import java.util.List;

/**
 * Column names used to build the query strings; they must match the stored entity columns.
 */
public interface ReadAckRecordAccessor {
	
	public static final String ID_FIELD = "ID";
	public static final String USERKEY_FIELD = "USER_KEY";
	public static final String PAGEID_FIELD = "PAGE_ID";
	public static final String PAGEVERSION_FIELD = "PAGE_VERSION";
	public static final String PAGESTATEID_FIELD = "PAGE_STATE_ID";
	public static final String STATUS_FIELD = "STATUS";
	public static final String DUE_DATE_FIELD = "DUE_DATE_TIMESTAMP";
	public static final String CREATION_DATE_FIELD = "CREATION_TIMESTAMP";
	public static final String ACK_DATE_FIELD = "ACKNOWLEDGED_TIMESTAMP";
	public static final String CLOSED_DATE_FIELD = "CLOSED_TIMESTAMP";
	public static final String ASSIGNMENT_TYPE = "ASSIGNMENT_TYPE";

	/**
	 * Saves (create or update) a ReadAckRecord
	 * 
	 * @param baseReadAckRecord the record to be saved
	 * @return the saved record
	 */
	BaseReadAckRecord save(BaseReadAckRecord baseReadAckRecord);
	
	
	/**
	 * Saves (create or update) a list of ReadAckRecords
	 * 
	 * @param ackRecords records to save
	 * @return savedRecords
	 */
	List<BaseReadAckRecord> save(List<BaseReadAckRecord> ackRecords);

	/**
	 * Closes the pending read and ack records belonging to the page state and page ids
	 * 
	 * @param pageStateId
	 * @param pageIds
	 * @return the closed records
	 * 
	 */
	List<BaseReadAckRecord> close(int pageStateId, List<Long> pageIds);

	/**
	 * Closes a list of extra records 
	 * 
	 */
	void closeExtraRecords(List<BaseReadAckRecord> usersToClose);


	
	/**
	 * Delete read and ack record by id
	 * 
	 * @param id
	 */
	void delete(Long id);


	/**
	 * Deletes all records matching the readAckSearchCriteria
	 * 
	 * @param searchCriteria
	 */
	void delete(ReadAckSearchCriteria searchCriteria);

	
	/**
	 * Searches elements based on search criteria
	 * 
	 * @param searchCriteria - criteria to filter the search
	 * @return list of Read and Ack records
	 */
	List<BaseReadAckRecord> search(ReadAckSearchCriteria searchCriteria);

	/**
	 * Searches elements based on search criteria and query options
	 * 
	 * @param searchCriteria - criteria to filter the search
	 * @param searchFilter - set of extra parameters in the search filter/query (orderBy, limit, offset)
	 * @return list of Read and Ack records
	 */
	List<BaseReadAckRecord> search(ReadAckSearchCriteria searchCriteria, ReadAckSearchFilter searchFilter);

	/**
	 * Count the number of items satisfying the query
	 * 
	 * @param searchCriteria - criteria to filter the search
	 * @return  number of items
	 */
	Long count(ReadAckSearchCriteria searchCriteria);

	/**
	 * Get the list of pages that have pending overdue records.
	 * 
	 * @return list of distinct pages containing overdue records
	 */
	List<Long> getOverduePages();
	
	
	/**
	 * Receives two lists of ackRecords and saves (creates or updates) all of them.
	 * The first list holds the records to be stored as DELETED, the second one the records
	 * to be added/updated in the database
	 * 
	 * @param usersToDelete - records to be stored as DELETED
	 * @param usersToAdd - records to be added/updated in the database
	 * 
	 * @return the saved records, excluding the ones with DELETED status
	 */
	List<BaseReadAckRecord> updateReadAckUsers(List<BaseReadAckRecord> usersToDelete, List<BaseReadAckRecord> usersToAdd);

}
