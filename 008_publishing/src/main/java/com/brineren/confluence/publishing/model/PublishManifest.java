/*
 * Records what was published from one source page into a destination: the source space key, title,
 * id and version, the destination version, and an array of AttachmentManifest entries. The
 * two-argument constructor copies these from the two pages and starts with an empty attachment
 * array. The no-argument constructor leaves every field at its default, including a null array.
 * currentDestinationVersion is a separate transient value, set and read only through its own
 * accessors.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Manifest to be used to import to the target space
 */
public class PublishManifest {

    private String sourceTitle;
    private String sourceSpace;
    private int sourceVersion;
    private int destinationVersion;

    private AttachmentManifest[] attachmentsManifests;
    /**
     * Transient, so Java serialization skips it, and the reflection-based toString leaves it out
     * by default.
     */
    private transient int currentDestinationVersion;

    private long sourceId;

    public PublishManifest() {
    }

    public PublishManifest(AbstractPage source, AbstractPage destination) {
        this.sourceSpace = source.getSpaceKey();
        this.sourceTitle = source.getTitle();
        this.sourceId = source.getId();
        this.sourceVersion = source.getVersion();
        this.destinationVersion = destination.getVersion();
        this.attachmentsManifests = new AttachmentManifest[0];
    }

    /**
     * Stores the passed array itself and sorts it in place, so the caller sees its own array
     * reordered. The sort uses String.compareTo on fileName, which is case-sensitive: "Z.png"
     * comes before "a.png". A null array or a null fileName throws NullPointerException.
     */
    public void setAttachmentsManifests(AttachmentManifest[] attachmentsManifests) {
        this.attachmentsManifests = attachmentsManifests;

        // keep the attachment manifests sorted by file name
        Arrays.sort(this.attachmentsManifests, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((AttachmentManifest) o1).fileName.compareTo(((AttachmentManifest) o2).fileName);
            }
        });
    }

    public String getSourceSpaceKey() {
        return sourceSpace;
    }

    public AttachmentManifest[] getAttachmentsManifests() {
        return attachmentsManifests;
    }

    public String getSourceTitle() {
        return sourceTitle;
    }

    public int getSourceVersion() {
        return sourceVersion;
    }

    public int getDestinationVersion() {
        return destinationVersion;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Builds a new AttachmentManifest without adding it here. Callers collect the results and pass
     * the array to setAttachmentsManifests, which sorts it.
     */
    public AttachmentManifest createAttachmentManifest(String filename, int version, int destinationVesion) {
        return new AttachmentManifest(filename, version, destinationVesion);
    }

    public int getCurrentDestinationVersion() {
        return currentDestinationVersion;
    }

    public void setCurrentDestinationVersion(int currentDestinationVersion) {
        this.currentDestinationVersion = currentDestinationVersion;
    }

    public long getSourceId() {
        return sourceId;
    }


}
