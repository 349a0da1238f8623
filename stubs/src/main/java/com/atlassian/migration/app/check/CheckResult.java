// Stand-in for the host type com.atlassian.migration.app.check.CheckResult (App Migration Platform): the
// outcome of a check with the key of the steps to resolve it.
package com.atlassian.migration.app.check;

public class CheckResult {
    private final CheckStatus status;
    private final String stepsToResolveKey;
    private final CsvFileContent csvFileContent;

    public CheckResult(CheckStatus status, String stepsToResolveKey, CsvFileContent csvFileContent) {
        this.status = status;
        this.stepsToResolveKey = stepsToResolveKey;
        this.csvFileContent = csvFileContent;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public CsvFileContent getCsvFileContent() {
        return csvFileContent;
    }
}
