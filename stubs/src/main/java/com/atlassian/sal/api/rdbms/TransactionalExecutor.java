// Stand-in for the host type com.atlassian.sal.api.rdbms.TransactionalExecutor: runs work in one database
// transaction (committed when it returns, rolled back when it throws).
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {
    <A> A execute(ConnectionCallback<A> callback);
}
