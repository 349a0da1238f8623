/*
 * Keeps snapshot PDFs as plain files under the shared home directory, one folder per content item.
 * Every operation derives that folder through resolveSnapshotFolderPath and names each file by
 * content id and version. A snapshot can therefore be found again only with the same space id,
 * content id and version it was stored under. Listing reads the folder back and builds Snapshot
 * records from file metadata.
 */
package com.brineren.confluence.snapshots.storage;

import com.atlassian.confluence.setup.BootstrapManager;
import com.brineren.confluence.workflow.model.Snapshot;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SnapshotStorageManagerImpl implements SnapshotStorageManager {
    private static final Logger log = Logger.getLogger(SnapshotStorageManagerImpl.class);
    public static final String BASE_SNAPSHOTS_FOLDER = "cw-snapshots";
    /**
     * Absolute shared-home path, read once at construction; all snapshot paths are resolved
     * beneath it.
     */
    public final String SHARED_HOME_FOLDER;

    public SnapshotStorageManagerImpl(BootstrapManager bootstrapManager) {
        SHARED_HOME_FOLDER = bootstrapManager.getSharedHome().getAbsolutePath();
    }

    @Override public void addSnapshotToContent(String spaceId, String contentId, String contentVersion, byte[] snapshot) throws IOException {
        Path snapshotFolder = getSnapshotFolderAbsolutePath(spaceId, contentId);
        // createDirectories builds every missing level of the hashed path in one call.
        if (!snapshotFolder.toFile().isDirectory()) {
            Files.createDirectories(snapshotFolder);
        }
        // Files.write with no options creates the file or truncates an existing one, so storing
        // the same version twice overwrites the earlier snapshot.
        Files.write(getSnapshotAbsolutePath(spaceId, contentId, contentVersion), snapshot);
    }

    @Override public String getSnapshotFilename(String contentId, String contentVersion) {
        // For example, content 1234567 at version 3 gives 1234567-3.pdf.
        return contentId + "-" + contentVersion + ".pdf";
    }

    @Override
    public InputStream getSnapshotStream(String spaceId, String contentId, String contentVersion) throws IOException {
        Path snapshotPath = getSnapshotAbsolutePath(spaceId, contentId, contentVersion);
        // The caller owns the stream and must close it; a missing snapshot surfaces as
        // FileNotFoundException.
        return new FileInputStream(snapshotPath.toFile());
    }

    @Override public void removeSnapshotFromContent(String spaceId, String contentId, String contentVersion) throws IOException {

        Path snapshotPath = getSnapshotAbsolutePath(spaceId, contentId, contentVersion);
        // Removing a snapshot that does not exist does nothing and raises no error.
        if (snapshotPath.toFile().exists()) {
            FileUtils.forceDelete(snapshotPath.toFile());
        }

    }

    @Override
    public List<Snapshot> getSnapshots(String spaceId, String contentId) {
        List<Snapshot> snapshots = new ArrayList<>();
        Path snapshotFolder = getSnapshotFolderAbsolutePath(spaceId, contentId);
        if (snapshotFolder.toFile().isDirectory()) {
            // Files.walk also descends into any subfolders, and only regular files become Snapshot
            // entries. A missing folder, or an IOException during the walk, yields an empty list;
            // the exception is logged.
            try (Stream<Path> paths = Files.walk(snapshotFolder)) {
                snapshots = paths.filter(path -> Files.isRegularFile(path)).map(file -> fromFile(file, contentId)).collect(Collectors.toList());
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        return snapshots;
    }

    /**
     * If reading the creation time fails, the error is logged and the snapshot is returned with
     * its path and page id set but with no created date or file name. contentId must parse as a
     * long.
     */
    private static Snapshot fromFile(Path file, String contentId) {
        Snapshot snapshot = new Snapshot();
        try {
            snapshot.setFilePath(file.toAbsolutePath().toString());
            snapshot.setPageId(Long.valueOf(contentId));
            snapshot.setCreated(new Date(Files.readAttributes(file, BasicFileAttributes.class).creationTime().toMillis()));
            snapshot.setFileName(file.getFileName().toString());
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        return snapshot;
    }

    protected  Path getSnapshotAbsolutePath(String spaceId, String contentId, String contentVersion) {
        return Paths.get(getSnapshotFolderAbsolutePath(spaceId, contentId).toString(), getSnapshotFilename(contentId, contentVersion));
    }

    protected  Path getSnapshotFolderAbsolutePath(String spaceId, String contentId) {
        return Paths.get(SHARED_HOME_FOLDER, resolveSnapshotFolderPath(spaceId, contentId).toString());
    }

    /**
     * For not generating a lot of data in one level
     * we create two extra levels of intermediary folders for the space and two for the content,
     * each one derived from a group of three digits of the id modulo 250.
     */
    public static Path resolveSnapshotFolderPath(String spaceId, String contentId) {
        // For example, with space id 98304 and content id 1234567, the space levels are 304 % 250
        // = 54 and 98 (fewer than six digits, so the leading part is used). The content levels are
        // 567 % 250 = 67 and 234, giving cw-snapshots/54/98/98304/67/234/1234567.
        String level2Folder = resolveIntermediateFolder(spaceId, 3, 1, 250);
        String level3Folder = resolveIntermediateFolder(spaceId, 3, 2, 250);
        String level5Folder = resolveIntermediateFolder(contentId, 3, 1, 250);
        String level6Folder = resolveIntermediateFolder(contentId, 3, 2, 250);
        return Paths.get(BASE_SNAPSHOTS_FOLDER, level2Folder, level3Folder, spaceId, level5Folder, level6Folder, contentId);
    }

    /**
     * Takes the fromLessSignificantDigitsSet-th group of numberOfDigits digits counted from the
     * right, so group 2 of 1234567 is 234. When the id is too short for that group, the remaining
     * leading digits are used instead: 1234 gives 1 for group 2, while 123 leaves an empty string,
     * which becomes 0. The id must consist of decimal digits, or Integer.parseInt throws
     * NumberFormatException.
     */
    protected static String resolveIntermediateFolder(String contentId, Integer numberOfDigits, Integer fromLessSignificantDigitsSet, Integer moduleDivisor) {
        String digits;
        if (contentId.length() >= numberOfDigits * fromLessSignificantDigitsSet) {
            digits = StringUtils.substring(contentId, contentId.length() - (numberOfDigits * fromLessSignificantDigitsSet), contentId.length() - (numberOfDigits * (fromLessSignificantDigitsSet - 1)));
        } else {
            digits = StringUtils.substring(contentId, 0, contentId.length() - (numberOfDigits * (fromLessSignificantDigitsSet - 1)));
        }
        if (StringUtils.isEmpty(digits)) {
            digits = "0";
        }
        return Integer.toString(Integer.parseInt(digits) % moduleDivisor);
    }
}
