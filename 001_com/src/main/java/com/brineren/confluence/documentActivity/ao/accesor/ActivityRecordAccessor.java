/*
 * Declares the storage operations for activity records and the column names they use.
 * Implementations create a record from a base record, read records by a document-activity query,
 * by the older search criteria or by approval name, delete them by content or space, and move a
 * page's records to another space.
 */
package com.brineren.confluence.documentActivity.ao.accesor;

import com.brineren.confluence.documentActivity.ao.ActivityDeleteCriteria;
import com.brineren.confluence.documentActivity.ao.ActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.ActivityUpdateCriteria;
import com.brineren.confluence.documentActivity.ao.ApprovalActivitySearchCriteria;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;

import java.util.List;

public interface ActivityRecordAccessor {
	/**
	 * Column names of the activity record table, shared by the implementation's inserts, where
	 * clauses and ordering, so a renamed column has to change here.
	 */
	public static final String ID_FIELD = "ID";
	public static final String ACTION_SUBTYPE_FIELD = "ACTION_SUBTYPE";
	public static final String ACTION_TYPE_FIELD = "ACTION_TYPE";
	public static final String ACTOR_ID_FIELD = "ACTOR_ID";
	public static final String FINAL_VERSION_FIELD = "FINAL_VERSION";
	public static final String MOMENT_FIELD = "MOMENT";
	public static final String PAGE_ID_FIELD = "PAGE_ID";
	public static final String PAGE_VERSION_FIELD = "PAGE_VERSION";
	public static final String SPACE_KEY_FIELD = "SPACE_KEY";
	public static final String SPACE_ID_FIELD = "SPACE_ID";
	public static final String STATE_ID_FIELD = "STATE_ID";
	public static final String STATE_NAME_FIELD = "STATE_NAME";
	public static final String TARGET_ATTACHMENTS_FIELD = "TARGET_ATTACHMENTS";
	public static final String APP_VERSION_FIELD = "APP_VERSION";
	public static final String ORIGIN_FIELD = "ORIGIN";
	
	ActivityRecordEntity create(BaseActivityRecord record);
	List<BaseActivityRecord> search(InternalDocumentActivityQuery criteria);
	List<BaseActivityRecord> search(ActivitySearchCriteria criteria);
	/**
	 * Returns the records of one content item that carry an approval-name detail matching the
	 * criteria.
	 */
	List<BaseActivityRecord> searchByApproval(ApprovalActivitySearchCriteria criteria);
	void delete(ActivityDeleteCriteria criteria);
	void update(ActivityUpdateCriteria criteria);
}
