/*
 * Contract for storing, naming, reading, deleting and listing PDF snapshots, each found by space
 * id, content id and content version; listing returns every snapshot of one content item.
 */
package com.brineren.confluence.snapshots.storage;

import com.brineren.confluence.workflow.model.Snapshot;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface SnapshotStorageManager {

    void addSnapshotToContent(String spaceId, String contentId, String contentVersion, byte[] fileContent) throws IOException;

    String getSnapshotFilename(String contentId, String contentVersion);

    InputStream getSnapshotStream(String spaceId, String contentId, String contentVersion) throws IOException;

    void removeSnapshotFromContent(String spaceId, String contentId, String contentVersion) throws IOException;

    List<Snapshot> getSnapshots(String spaceId, String contentId);
}
