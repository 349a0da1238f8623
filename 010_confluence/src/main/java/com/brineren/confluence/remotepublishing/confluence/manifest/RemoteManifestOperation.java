/*
 * Common base for the manifest readers. Each subclass receives the API action, the manifest it
 * fills and the credentials, and does its reading in execute, which changes the manifest in place
 * and returns nothing.
 */
package com.brineren.confluence.remotepublishing.confluence.manifest;

import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;

/**
 * Reads one part of a remote page (labels, attachments, parent) into its manifest.
 */
public abstract class RemoteManifestOperation {

    protected final ApiAction apiAction;
    protected final RemotePageManifest manifest;
    protected final Credentials credentials;

    protected RemoteManifestOperation(ApiAction apiAction, RemotePageManifest manifest, Credentials credentials) {
        this.apiAction = apiAction;
        this.manifest = manifest;
        this.credentials = credentials;
    }

    public abstract void execute();
}
