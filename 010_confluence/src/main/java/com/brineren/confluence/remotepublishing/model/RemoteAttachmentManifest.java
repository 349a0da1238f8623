package com.brineren.confluence.remotepublishing.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A remote attachment as last published: its remote id, the id of the local attachment it came
 * from, file name, version, size, comment and labels.
 */
@Data
@NoArgsConstructor
public class RemoteAttachmentManifest {
    private String id;
    @EqualsAndHashCode.Exclude
    private String localId;
    private String filename;
    private int version;
    private long size;
    @EqualsAndHashCode.Exclude
    private Date created;
    private String comment;
    private List<Label> labels = new ArrayList<>();

    public RemoteAttachmentManifest(String id, String filename, int version, int size, Date created, String comment, List<Label> labels) {
        this.id = id;
        this.filename = filename;
        this.version = version;
        this.size = size;
        this.created = created;
        this.comment = comment;
        this.labels = labels != null ? new ArrayList<>(labels) : new ArrayList<>();
    }

    /**
     * True when the local attachment has nothing the remote copy lacks: same file name, version,
     * size, comment and labels.
     */
    public boolean equalsAttachment(Attachment attachment) {
        return Objects.equals(filename, attachment.getFileName())
                && version == attachment.getVersion()
                && size == attachment.getFileSize()
                && Objects.equals(comment, attachment.getVersionComment())
                && new HashSet<>(labels).equals(new HashSet<>(attachment.getLabels()));
    }
}
