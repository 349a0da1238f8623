// Stand-in for the host type com.atlassian.confluence.importexport.impl.ExportFileNameGenerator: names
// the file an export is written to.
package com.atlassian.confluence.importexport.impl;

import java.io.File;
import java.io.IOException;

public interface ExportFileNameGenerator {
    File getExportFile(String... differentiators) throws IOException;
}
