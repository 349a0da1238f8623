/*
 * Runs callbacks inside a transaction of the required kind through the host's transactional
 * accessor. If a suitable transaction is already active, the callback joins it; otherwise a new
 * transaction is started with REQUIRES_NEW and the requested read or read-write permission.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class ReadWriteTransactionService {

    private static final Logger log = LoggerFactory.getLogger(ReadWriteTransactionService.class);

    TransactionalHostContextAccessor transactionalHostContextAccessor;


    public ReadWriteTransactionService(@ComponentImport TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * Runs within a read(-write) transaction, spawning a new transaction if none is currently active or overriding
     * read-only transactions.
     */
    public <T> T executeInReadWriteTransaction(Supplier<T> callback) {
        // A new read-write transaction is needed when there is no transaction, or the active one
        // is read-only and so cannot write.
        if (!TransactionSynchronizationManager.isActualTransactionActive() || TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            log.debug("Running within a readonly transaction, propagating new read/write transaction");
            // REQUIRES_NEW starts a separate transaction, so its commit or rollback does not
            // depend on any enclosing read-only transaction.
            return wrapInTransaction(callback);
        } else {
            log.debug("Detected existing read-write transaction");
            // An active read-write transaction is joined directly, so the callback's changes
            // commit or roll back with it.
            return callback.get();
        }
    }

    public <T> T executeInReadOnlyTransaction(Supplier<T> callback) {
        // Mirror of the read-write case: a new read-only transaction starts when none is active or
        // when the active one is read-write; only an existing read-only transaction is joined.
        if (!TransactionSynchronizationManager.isActualTransactionActive() || !TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            log.debug("Running within a readonly transaction, propagating new read/write transaction");
            return wrapInTransactionReadOnly(callback);
        } else {
            log.debug("Detected existing read-write transaction");
            return callback.get();
        }
    }

    private <T> T wrapInTransaction(Supplier<T> callback) {
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_WRITE, callback::get);
    }

    private <T> T wrapInTransactionReadOnly(Supplier<T> callback) {
        return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_ONLY, callback::get);
    }
}
