// Stand-in for the host type com.atlassian.sal.api.transaction.TransactionTemplate: runs the callback (the in-memory
// site has no transactions).
package com.atlassian.sal.api.transaction;

import standin.HostService;

@HostService({"transactionTemplate", "salTransactionTemplate"})
public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) { return callback.doInTransaction(); }
}
