package com.brineren.confluence.remotepublishing.confluence.manifest;

/**
 * Runs each manifest operation as it is added, so the manifest is complete when the caller
 * returns it.
 */
public class RemoteManifestOperationExecutor {

    public void addOperation(RemoteManifestOperation operation) {
        operation.execute();
    }
}
