// Stand-in for the host type com.atlassian.sal.api.transaction.TransactionCallback: work done in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
