/*
 * Declares a generic conversion from any data value into CsvFileContent.
 */
package com.brineren.confluence.publishing.cloud.migration.usecases.contracts;

import com.atlassian.migration.app.check.CsvFileContent;

public interface CSVData {

    <T> CsvFileContent generate(T data);

}
