/*
 * Stores per-user signing-token records as Active Objects entities keyed by USER_KEY. save and
 * update each run in one transaction. save inserts a full row from the given record, while update
 * finds the stored row and copies over only failed attempts, expiry and last success. get returns
 * the first row for a user key or null, and delete removes rows by user key only.
 */
package com.brineren.confluence.workflow.esignatures.ao.accesor;

import com.brineren.confluence.util.ActiveObjectsAccessor;
import com.brineren.confluence.workflow.esignatures.ao.SigningRecordDeleteCriteria;
import com.brineren.confluence.workflow.esignatures.ao.entity.BaseSigningTokenRecord;
import com.brineren.confluence.workflow.esignatures.ao.entity.SigningTokenRecordEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningTokenRecordAccessorImpl extends ActiveObjectsAccessor implements SigningTokenRecordAccessor {

    private static final Logger log = LoggerFactory.getLogger(SigningTokenRecordAccessorImpl.class);

    public BaseSigningTokenRecord save(final BaseSigningTokenRecord record) {
        // The create and the save that follows it run inside one transaction, and the caller gets
        // back the persisted entity, not the record it passed in.
        return getAo().executeInTransaction(() -> createRecord(record));
    }

    private BaseSigningTokenRecord createRecord(final BaseSigningTokenRecord record) {
        final SigningTokenRecordEntity entity = getAo().create(SigningTokenRecordEntity.class,
                new DBParam("USER_KEY", record.getUserKey()),
                new DBParam("SECRET_KEY", record.getSecretKey()),
                new DBParam("CREATED_TIMESTAMP", record.getCreatedTimestamp()),
                new DBParam("EXPIRY_TIMESTAMP", record.getExpiryTimestamp()),
                new DBParam("LAST_SUCCESS", record.getLastSuccess()),
                new DBParam("FAILED_ATTEMPTS", record.getFailedAttempts())
        );
        entity.save();
        if (log.isDebugEnabled()) {
            log.debug("Signing Token record has been created: \n" + record.toString());
        }

        return entity;
    }

    /**
     * If several rows share a user key, the first one returned by find wins. No matching row gives
     * null.
     */
    public BaseSigningTokenRecord get(final String userKey) {
        final List<BaseSigningTokenRecord> baseSigningTokenRecords = Arrays.asList(getAo()
                .find(SigningTokenRecordEntity.class, "USER_KEY = ?", userKey));
        return baseSigningTokenRecords != null && !baseSigningTokenRecords.isEmpty() ? baseSigningTokenRecords.get(0) : null;
    }

    public void delete(final SigningRecordDeleteCriteria criteria) {
        // Criteria without a user key delete nothing and only log, so deleteWithSQL is never run
        // without its filter.
        if (criteria.getUserKey() != null) {
            getAo().deleteWithSQL(SigningTokenRecordEntity.class, buildDeleteQuery(criteria), criteria.getUserKey());
        } else
            log.warn("Trying to delete empty user in signing tokens. skipping");
    }

    public List<BaseSigningTokenRecord> getAll() {
        return Arrays.asList(getAo().find(SigningTokenRecordEntity.class));
    }

    public BaseSigningTokenRecord update(final BaseSigningTokenRecord baseSigningTokenRecord) {
        return getAo().executeInTransaction(() -> updateRecord(baseSigningTokenRecord));
    }

    private BaseSigningTokenRecord updateRecord(final BaseSigningTokenRecord record) {
        SigningTokenRecordEntity storedTokenRecord;
        // A record without an id is matched by user key through get. get returns entities found in
        // this table, so the cast holds. A matching row must already exist.
        if (record.getId() == null) {
            storedTokenRecord = (SigningTokenRecordEntity) this.get(record.getUserKey());
        } else {
            storedTokenRecord = getAo().get(SigningTokenRecordEntity.class, record.getId());
        }

        // Failed attempts and last success are copied whenever they differ, even when the new
        // value is null, so passing null clears the stored value.
        if (!Objects.equals(record.getFailedAttempts(), storedTokenRecord.getFailedAttempts())) {
            storedTokenRecord.setFailedAttempts(record.getFailedAttempts());
        }

        // Expiry is only overwritten by a non-null value, so a record with a null expiry keeps the
        // stored one. User key, secret key and created timestamp are never changed by an update.
        if (record.getExpiryTimestamp() != null && !Objects.equals(record.getExpiryTimestamp(), storedTokenRecord.getExpiryTimestamp())) {
            storedTokenRecord.setExpiryTimestamp(record.getExpiryTimestamp());
        }

        if (!Objects.equals(record.getLastSuccess(), storedTokenRecord.getLastSuccess())) {
            storedTokenRecord.setLastSuccess(record.getLastSuccess());
        }

        storedTokenRecord.save();
        if (log.isDebugEnabled()) {
            log.debug("Signing record has been updated: \n" + record.toString());
        }
        return storedTokenRecord;
    }

    /**
     * Returns a clause with a single placeholder when a user key is set, and an empty clause
     * otherwise. delete only calls this with a key, which it binds as the one parameter.
     */
    private String buildDeleteQuery(final SigningRecordDeleteCriteria deleteCriteria) {
        final List<Object> values = new ArrayList<>();
        String queryClause = "";
        if (deleteCriteria.getUserKey() != null) {
            // the user key is bound as a query parameter
            queryClause = "USER_KEY = ?";
            values.add(deleteCriteria.getUserKey());
        }
        return queryClause;
    }
}
