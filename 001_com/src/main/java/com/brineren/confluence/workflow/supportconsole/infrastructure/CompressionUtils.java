package com.brineren.confluence.workflow.supportconsole.infrastructure;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files under a folder, named by their path relative to it.
 */
public final class CompressionUtils {

    private CompressionUtils() {
    }

    /**
     * Writes (over) zipFile with every regular file below directory, e.g. directory/PAGE_1/a.txt as
     * "PAGE_1/a.txt".
     */
    public static void compressToZip(Path directory, Path zipFile) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(directory)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(directory.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
