package com.brineren.confluence.cloud.migration.utils;

import com.brineren.confluence.util.BasePathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class MigrationPackageFile {
    public static Path generateMigrationFolder() throws IOException {
        Path pageFolder = getDataBasePath();
        if (!Files.exists(pageFolder)) {
            return Files.createDirectories(pageFolder);
        }

        return pageFolder;
    }


    public static Path getDataBasePath(){
        return Paths.get(BasePathUtil.getBasePath(), "comala/migration/");
    }

    public static void deleteDataBasePath() throws IOException {
        Path dataFolder = getDataBasePath();
        if (Files.exists(dataFolder)) {
            try (Stream<Path> paths = Files.walk(dataFolder)) {
                paths.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    public static String makeSafe(String filename) {
        char[] unsafeChars = new char[] {
                '/', '\u0000', '?', '*', ':', '"', '<', '>', '|', '\\', '\'', '&', ';', '$', '{', '}', '[', ']', '!', '~'
        };

        for (char c : unsafeChars) {
            filename = filename.replace(c, '_');
        }
        return filename;
    }
}
