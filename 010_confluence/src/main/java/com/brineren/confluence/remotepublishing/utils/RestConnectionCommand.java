/*
 * Base for connection commands that talk REST. validateCredentials fills in a missing remote user
 * name with the current Confluence user, validates the credentials and passes them, with the space
 * and config name, to the publisher service. prepareConnection then asks the service to log in and
 * marks the connection as established.
 */
package com.brineren.confluence.remotepublishing.utils;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.confluence.RemotePublisherService;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;

public abstract class RestConnectionCommand extends ConnectionCommand {

    /**
     * Set only after doLogin returns without throwing; this class never reads it.
     */
    private boolean connectionEstablished = false;

    public RestConnectionCommand(RemotePublisherService restRemotePublisherService, Credentials credentials, String spaceKey, String configName) {
        super(restRemotePublisherService, credentials, spaceKey, configName);
    }

    @Override
    protected void validateCredentials() {
        // The cast means only UserCredentials are accepted; other Credentials types throw
        // ClassCastException.
        validateCredentialsAndSetDefaults((UserCredentials) credentials);
        this.remotePublisherService.setCredentials(credentials, spaceKey, configName);
    }

    @Override
    protected ConnectionCommand prepareConnection() {
        this.remotePublisherService.doLogin();
        connectionEstablished = true;
        return this;
    }

    private void validateCredentialsAndSetDefaults(UserCredentials credentials) {
        // A null user name falls back to the user bound to the current request thread.
        if (credentials.getRemoteUserName() == null)
            credentials.setRemoteUserName(AuthenticatedUserThreadLocal.getUsername());
        try {
            credentials.validate();
        } catch (NoSuchFieldException e) {
            throw new RemotePublishingException("No such field exception: " + e.getMessage());
        }
    }

}
