// Stand-in for the host type com.atlassian.confluence.importexport.impl.ConfluenceTempDirExportFileNameGenerator:
// export files go to a fresh folder under <home>/temp/<name>; the file is named by the differentiators,
// the date and the time (MessageFormat patterns {0} date, {1} time) and the extension.
package com.atlassian.confluence.importexport.impl;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Date;

public class ConfluenceTempDirExportFileNameGenerator implements ExportFileNameGenerator {
    private final BootstrapManager bootstrapManager;
    private final String dirName;
    private final String extension;
    private final String datePattern;
    private final String timePattern;

    public ConfluenceTempDirExportFileNameGenerator(BootstrapManager bootstrapManager, String dirName, String extension,
                                                    String datePattern, String timePattern) {
        this.bootstrapManager = bootstrapManager;
        this.dirName = dirName;
        this.extension = extension;
        this.datePattern = datePattern;
        this.timePattern = timePattern;
    }

    @Override
    public File getExportFile(String... differentiators) throws IOException {
        Date now = new Date();
        File base = new File(new File(bootstrapManager.getConfluenceHome(), "temp"), dirName);
        File dir = Files.createTempDirectory(Files.createDirectories(base.toPath()), "export").toFile();
        String name = String.join("-", differentiators) + "-" + MessageFormat.format(datePattern, now, now)
                + "-" + MessageFormat.format(timePattern, now, now) + "." + extension;
        return new File(dir, name);
    }
}
