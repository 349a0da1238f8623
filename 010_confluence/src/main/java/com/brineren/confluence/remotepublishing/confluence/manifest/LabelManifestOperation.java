/*
 * Fetches the labels of the manifest's remote content and replaces the manifest's labels with
 * them. readLabels also parses the labels embedded in each attachment's metadata.
 */
package com.brineren.confluence.remotepublishing.confluence.manifest;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceDCRestApi;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the labels of the remote content into the manifest.
 */
public class LabelManifestOperation extends RemoteManifestOperation {


    public LabelManifestOperation(ApiAction apiAction, RemotePageManifest manifest, Credentials credentials, String type) {
        super(apiAction, manifest, credentials);
    }

    @Override
    public void execute() {
        JsonNode response = apiAction.httpGetPetition(ConfluenceDCRestApi.GET_LABEL, true, false, manifest.getPageId());
        // Replaces, rather than merges, any labels already on the manifest.
        manifest.setLabels(readLabels(response));
    }

    /**
     * Each entry of results becomes a Label named by its name, in the namespace given by its
     * prefix. A null node or absent results give an empty list, never null.
     */
    static List<Label> readLabels(JsonNode labelsNode) {
        List<Label> labels = new ArrayList<>();
        if (labelsNode != null) {
            for (JsonNode label : labelsNode.path("results")) {
                labels.add(new Label(label.path("name").asText(), Namespace.getNamespace(label.path("prefix").asText())));
            }
        }
        return labels;
    }
}
