package com.brineren.confluence.workflow.esignatures.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.schema.Ignore;

/**
 * Active Objects row of a signing token record (columns USER_KEY, SECRET_KEY, CREATED_TIMESTAMP,
 * EXPIRY_TIMESTAMP, LAST_SUCCESS, FAILED_ATTEMPTS).
 */
@Implementation(SigningTokenRecordEntity.Impl.class)
public interface SigningTokenRecordEntity extends Entity, BaseSigningTokenRecord {

    /**
     * The row id (the entity's ID column), not a column of its own.
     */
    @Ignore
    @Override
    Integer getId();

    class Impl {
        private final SigningTokenRecordEntity entity;

        public Impl(SigningTokenRecordEntity entity) {
            this.entity = entity;
        }

        public Integer getId() {
            return entity.getID();
        }
    }
}
