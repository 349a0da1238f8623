package com.brineren.confluence.remotepublishing.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One publish of a page: the remote manifest after the publish, where it went (the remote URL or
 * the application link's key) and when.
 */
@Data
@NoArgsConstructor
public class PublishHistoryInfo {
    private RemotePageManifest remotePageManifest;
    private String url;
    private String entityLinkKey;
    private Date publishDate;

    public PublishHistoryInfo(RemotePageManifest remotePageManifest, String url, String entityLinkKey) {
        this.remotePageManifest = remotePageManifest;
        this.url = url;
        this.entityLinkKey = entityLinkKey;
        this.publishDate = new Date();
    }
}
