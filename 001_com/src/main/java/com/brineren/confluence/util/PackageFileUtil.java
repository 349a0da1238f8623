/*
 * Static file-system helpers for building output folders and files and for removing a folder tree.
 */
package com.brineren.confluence.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PackageFileUtil {

    public static Path generateFolder(Path path) throws IOException {
        // Also creates any missing parent directories.
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }
        return path;
    }

    public static void writeFile(Path folder, String name, String content) throws IOException {
        Path file = generateFile(folder, name);
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static Path generateFile(Path folder, String name) throws IOException {
        Path path = Paths.get(folder.toString(), name);
        // Deleting first ensures the file is new and empty, since createFile throws if the path
        // already exists.
        Files.deleteIfExists(path);
        return Files.createFile(path);
    }

    public static void deleteFolder(Path pageFolder) throws IOException {
        if (Files.exists(pageFolder)) {
            try (Stream<Path> walk = Files.walk(pageFolder)) {
                // Reverse ordering puts deeper paths before their parents, so each directory is
                // already empty when its turn to be deleted comes.
                walk.sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }
}
