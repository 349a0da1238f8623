/*
 * Storage operations for signing token records: save a new one, fetch a user's record by user key,
 * delete those matching the criteria, list all, and update an existing one.
 */
package com.brineren.confluence.workflow.esignatures.ao.accesor;

import com.brineren.confluence.workflow.esignatures.ao.SigningRecordDeleteCriteria;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;

import java.util.List;

/**
 * Storage of the permanent signing token records.
 */
public interface SigningTokenRecordAccessor {

    BaseSigningTokenRecord save(BaseSigningTokenRecord record);

    BaseSigningTokenRecord get(String userKey);

    void delete(SigningRecordDeleteCriteria criteria);

    List<BaseSigningTokenRecord> getAll();

    BaseSigningTokenRecord update(BaseSigningTokenRecord record);
}
