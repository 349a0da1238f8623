package com.brineren.confluence.cloud.migration.utils;

import com.brineren.confluence.util.BasePathUtil;
import com.brineren.confluence.util.PackageFileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
        PackageFileUtil.deleteFolder(getDataBasePath());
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
