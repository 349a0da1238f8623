package com.brineren.confluence.remotepublishing.model;

import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * What the remote side holds for one published page or blog post: its id, title, version,
 * place in the space, labels and attachments.
 */
@Data
@NoArgsConstructor
public class RemotePageManifest {
    private String pageId;
    private String parentId;
    private String parentTitle;
    private String title;
    private long version;
    private String spaceKey;
    private Long spaceId;
    @EqualsAndHashCode.Exclude
    private String url;
    private List<Label> labels = new ArrayList<>();
    private List<RemoteAttachmentManifest> attachments = new ArrayList<>();

    public void addAttachment(RemoteAttachmentManifest attachment) {
        attachments.add(attachment);
    }
}
