// Stand-in for the host type com.atlassian.migration.app.check.CsvFileContent (App Migration Platform):
// a CSV file attached to a check result.
package com.atlassian.migration.app.check;

import java.util.List;

public class CsvFileContent {
    private final List<String> headers;
    private final List<List<String>> rows;

    public CsvFileContent(List<String> headers, List<List<String>> rows) {
        this.headers = headers;
        this.rows = rows;
    }

    public CsvFileContent(List<String> headers) {
        this(headers, new java.util.ArrayList<>());
    }

    public CsvFileContent addRow(List<String> row) {
        rows.add(row);
        return this;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<List<String>> getRows() {
        return rows;
    }
}
