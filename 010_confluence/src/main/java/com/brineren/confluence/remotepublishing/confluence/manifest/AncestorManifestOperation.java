/*
 * Fetches the ancestors of the manifest's remote page through the content-ancestors call and
 * records the direct parent's id and title in the manifest.
 */
package com.brineren.confluence.remotepublishing.confluence.manifest;

import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceDCRestApi;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the parent of the remote page (the last of its ancestors) into the manifest.
 */
public class AncestorManifestOperation extends RemoteManifestOperation {

    public AncestorManifestOperation(ApiAction apiAction, RemotePageManifest manifest, Credentials credentials) {
        super(apiAction, manifest, credentials);
    }

    @Override
    public void execute() {
        JsonNode response = apiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_ANCESTORS, true, false, manifest.getPageId());
        JsonNode ancestors = response == null ? null : response.path("ancestors");
        // A missing answer, or no ancestors as for a top-level page, leaves the parent fields as
        // they were. path yields a missing node of size 0, not null.
        if (ancestors != null && ancestors.size() > 0) {
            // The last ancestor is the nearest one, e.g. [root, section] gives section.
            JsonNode parent = ancestors.get(ancestors.size() - 1);
            manifest.setParentId(parent.path("id").asText());
            manifest.setParentTitle(parent.path("title").asText());
        }
    }
}
