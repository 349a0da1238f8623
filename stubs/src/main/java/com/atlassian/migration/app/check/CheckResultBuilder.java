// Stand-in for the host type com.atlassian.migration.app.check.CheckResultBuilder (App Migration
// Platform): builds a check result.
package com.atlassian.migration.app.check;

public class CheckResultBuilder {
    private final CheckStatus status;
    private String stepsToResolveKey;
    private CsvFileContent csvFileContent;

    private CheckResultBuilder(CheckStatus status) {
        this.status = status;
    }

    public static CheckResultBuilder resultBuilder(CheckStatus status) {
        return new CheckResultBuilder(status);
    }

    public CheckResultBuilder withStepsToResolveKey(String key) {
        this.stepsToResolveKey = key;
        return this;
    }

    public CheckResultBuilder withCsvFileContent(CsvFileContent content) {
        this.csvFileContent = content;
        return this;
    }

    public CheckResult build() {
        return new CheckResult(status, stepsToResolveKey, csvFileContent);
    }
}
