/*
 * Builds and removes the on-disk folders for a space's upgrade support package, all under the
 * directory named by the webwork.multipart.saveDir bootstrap property. Space and page data folders
 * are created on demand or reused if present, files are written as UTF-8 after any earlier copy is
 * removed, and the whole space folder can be deleted at the end.
 */
package com.brineren.confluence.documentActivity.upgrade.utils;

import com.atlassian.config.util.BootstrapUtils;
import com.brineren.confluence.util.PackageFileUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SupportPackageFile {

    public static final String UPGRADE_SUPPORT_ZIP_FILE_PREFIX_NAME = "COMALA_UPGRADE_";

    public static Path generateSpaceBaseFolder(String spaceKey) throws IOException {
        Path pageFolder = getDataBasePath(spaceKey, null);
        if(!Files.exists(pageFolder)) {
            return Files.createDirectories(pageFolder);
        }
        return pageFolder;
    }

    public static Path generatePageBaseFolder(String spaceKey, long pageId) throws IOException {
        Path pageFolder = getDataBasePath(spaceKey,pageId);
        if(!Files.exists(pageFolder)) {
            return Files.createDirectories(pageFolder);
        }
        return pageFolder;
    }

    public static Path generateFolder(Path path) throws IOException {
        if(!Files.exists(path)){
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
        // Deleting first lets a rerun overwrite the file, since createFile throws
        // FileAlreadyExistsException when the path already exists.
        Files.deleteIfExists(path);
        return Files.createFile(path);
    }

    /**
     * This is the parent of every folder from getDataBasePath, so deleting it removes all page
     * data for the space.
     */
    public static Path getSpaceUpgradeBasePath(String spaceKey){
        String path = BootstrapUtils.getBootstrapManager().getFilePathProperty("webwork.multipart.saveDir");
        return Paths.get(path, "comala/upgrade/"+spaceKey);
    }

    public static Path getDataBasePath(String spaceKey, Long pageId){
        String path = BootstrapUtils.getBootstrapManager().getFilePathProperty("webwork.multipart.saveDir");
        // A null pageId gives the space's data folder, e.g. key DOC gives .../upgrade/DOC/data,
        // while page 42 gives .../upgrade/DOC/data/42.
        if (pageId == null) {
            return Paths.get(path, "comala/upgrade/"+spaceKey + "/data");
        }
        return Paths.get(path, "comala/upgrade/"+spaceKey + "/data/" + pageId);
    }

    public static void deleteSpaceBaseFolder(String spaceKey) throws IOException {
        // The result of File.delete is ignored, so leftovers stay without error.
        PackageFileUtil.deleteFolder(getSpaceUpgradeBasePath(spaceKey));
    }
}
