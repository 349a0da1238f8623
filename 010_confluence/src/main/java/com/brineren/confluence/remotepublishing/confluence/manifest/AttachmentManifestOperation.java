/*
 * Pages through the remote attachment list of the manifest's content, LIMIT entries per request.
 * It builds one RemoteAttachmentManifest per result with id, file name, version, size, comment and
 * labels, then replaces the manifest's attachment list with everything collected.
 */
package com.brineren.confluence.remotepublishing.confluence.manifest;

import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceDCRestApi;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the attachments of the remote content into the manifest, page by page of results.
 */
public class AttachmentManifestOperation extends RemoteManifestOperation {

    /**
     * Page size of each request. It is also the stop test: a full page means more may follow.
     */
    private static final int LIMIT = 50;

    public AttachmentManifestOperation(ApiAction apiAction, RemotePageManifest manifest, Credentials credentials, String type) {
        super(apiAction, manifest, credentials);
    }

    @Override
    public void execute() {
        List<RemoteAttachmentManifest> attachments = new ArrayList<>();
        int start = 0;
        int read;
        do {
            JsonNode response = apiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_ATTACHMENTS, true, false,
                    manifest.getPageId(), String.valueOf(start), String.valueOf(LIMIT));
            // Reset for each request, so a null answer counts as zero results and ends the loop.
            read = 0;
            if (response != null) {
                for (JsonNode attachment : response.path("results")) {
                    RemoteAttachmentManifest attachmentManifest = new RemoteAttachmentManifest();
                    attachmentManifest.setId(attachment.path("id").asText());
                    attachmentManifest.setFilename(attachment.path("title").asText());
                    attachmentManifest.setVersion(attachment.path("version").path("number").asInt());
                    attachmentManifest.setSize(attachment.path("extensions").path("fileSize").asLong());
                    // A missing comment stays null rather than empty text.
                    attachmentManifest.setComment(attachment.path("metadata").path("comment").asText(null));
                    attachmentManifest.setLabels(LabelManifestOperation.readLabels(attachment.path("metadata").path("labels")));
                    attachments.add(attachmentManifest);
                    read++;
                }
            }
            start += LIMIT;
        } while (read == LIMIT);
        // Set even when empty, replacing whatever list the manifest held.
        manifest.setAttachments(attachments);
    }
}
