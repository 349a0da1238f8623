/*
 * Runs a Supplier inside a transaction of the wanted kind. When the calling thread's current
 * transaction already fits, the Supplier runs in it directly. Otherwise a new one is opened
 * through TransactionalHostContextAccessor with REQUIRES_NEW. TransactionSynchronizationManager
 * reports the calling thread's state, so the choice is made afresh on each call.
 */
package com.brineren.confluence.publishing.utils;

import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ReadWriteTransactionService {

    private final static Logger log = LoggerFactory.getLogger(ReadWriteTransactionService.class.getName());

    final TransactionalHostContextAccessor transactionalHostContextAccessor;

    public ReadWriteTransactionService(final TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    public <T> T executeInReadWriteTransaction(Supplier<T> callback) {
        // A new read-write transaction is opened when there is no actual transaction or the
        // current one is read-only. An existing read-write transaction is reused, so the
        // callback's writes commit or roll back with the caller's.
        if (!TransactionSynchronizationManager.isActualTransactionActive() || TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            log.debug("Running within a readonly transaction, propagating new read/write transaction");
            return wrapInTransaction(callback);
        } else {
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }
    }

    public <T> T executeInReadOnlyTransaction(Supplier<T> callback) {
        // Only an existing read-only transaction is reused. No transaction, or a read-write one,
        // leads to a new read-only transaction.
        if (TransactionSynchronizationManager.isActualTransactionActive() && TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }
        else {
            log.debug("Running within a readonly transaction, propagating new read/write transaction");
            return wrapInTransactionReadOnly(callback);
        }
    }

    private <T> T wrapInTransaction(Supplier<T> callback){
        // callback::get adapts the Supplier to the accessor's callback type. REQUIRES_NEW runs it
        // apart from any outer transaction.
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_WRITE, callback::get);
    }

    private <T> T wrapInTransactionReadOnly(Supplier<T> callback){
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_ONLY, callback::get);
    }
}
