// Stand-in for the host type com.atlassian.confluence.importexport.ImportExportException: an export failed.
package com.atlassian.confluence.importexport;

public class ImportExportException extends Exception {
    public ImportExportException(String message) {
        super(message);
    }

    public ImportExportException(Throwable cause) {
        super(cause);
    }

    public ImportExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
