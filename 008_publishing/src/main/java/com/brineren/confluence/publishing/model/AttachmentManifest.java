/*
 * Records one attachment's file name together with a source version and a destination version.
 */
package com.brineren.confluence.publishing.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AttachmentManifest implements Comparable {

    String fileName;

    int version;

    int destinationVersion;

    public AttachmentManifest() {}

    public AttachmentManifest(String fileName, int version, int destinationVersion) {
        this.fileName = fileName;
        this.version = version;
        this.destinationVersion = destinationVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public int getVersion() {
        return version;
    }

    public int getDestinationVersion() {
        return destinationVersion;
    }

    @Override
    public int compareTo(Object object) {
        // Compares this file name with a String argument, not with another AttachmentManifest. For
        // example, "a.png" against "b.png" gives a negative result, and any argument that is not a
        // String fails the cast.
        return fileName.compareTo((String) object);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
