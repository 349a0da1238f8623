// Stand-in for the host type com.atlassian.migration.app.check.CheckStatus (App Migration Platform):
// the outcome of a pre-migration check.
package com.atlassian.migration.app.check;

public enum CheckStatus {
    SUCCESS, WARNING, BLOCKING, CHECK_EXECUTION_ERROR
}
