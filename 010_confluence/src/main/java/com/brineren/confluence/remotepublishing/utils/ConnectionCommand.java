/*
 * A template for one remote operation. execute validates the credentials, then prepares the
 * connection, then runs doExecute on the command that prepareConnection returns, which may be a
 * different command. Subclasses supply the three steps and share the final fields: the publisher
 * service, the credentials, the local space key and the configuration name.
 */
package com.brineren.confluence.remotepublishing.utils;

import com.brineren.confluence.remotepublishing.confluence.RemotePublisherService;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;

/**
 * One remote operation: the credentials are validated and handed to the publisher service, the
 * connection is prepared, then the operation runs.
 */
public abstract class ConnectionCommand {

    protected final RemotePublisherService remotePublisherService;
    protected final Credentials credentials;
    protected final String spaceKey;
    protected final String configName;

    protected ConnectionCommand(RemotePublisherService remotePublisherService, Credentials credentials, String spaceKey, String configName) {
        this.remotePublisherService = remotePublisherService;
        this.credentials = credentials;
        this.spaceKey = spaceKey;
        this.configName = configName;
    }

    protected abstract void validateCredentials();

    protected abstract ConnectionCommand prepareConnection();

    public abstract void doExecute();

    public void execute() {
        // Runs first, so a validation exception stops the operation before any connection is
        // prepared.
        validateCredentials();
        // doExecute is called on the object prepareConnection returns, not on this command.
        prepareConnection().doExecute();
    }
}
