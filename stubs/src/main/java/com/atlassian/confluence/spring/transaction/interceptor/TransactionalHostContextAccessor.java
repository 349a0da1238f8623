// Stand-in for the host service transactionalHostContextAccessor
// (com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor): runs work in a
// host transaction (the in-memory site needs none, so the work simply runs).
package com.atlassian.confluence.spring.transaction.interceptor;

import java.util.concurrent.Callable;

@standin.HostService({"transactionalHostContextAccessor"})
public class TransactionalHostContextAccessor {
    public enum Propagation { REQUIRED, REQUIRES_NEW, MANDATORY, SUPPORTS }

    public enum Permission { READ_ONLY, READ_WRITE }

    public <T> T doInTransaction(Propagation propagation, Callable<T> callback) {
        return call(callback);
    }

    public <T> T doInTransaction(Propagation propagation, Permission permission, Callable<T> callback) {
        return call(callback);
    }

    private static <T> T call(Callable<T> callback) {
        try {
            return callback.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
