/*
 * Checks application-link credentials before a remote operation and then logs in.
 * validateCredentials first runs the credentials' own validation, then looks up the entity link
 * named in them for the local space, and only then passes the credentials to the publisher
 * service. prepareConnection logs in and returns this same command, so the inherited execute runs
 * doExecute on it.
 */
package com.brineren.confluence.remotepublishing.utils;

import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.applink.ConfluenceRemotePublishingAppLinkService;
import com.brineren.confluence.remotepublishing.confluence.RemotePublisherService;
import com.brineren.confluence.remotepublishing.credentials.models.AppLinkCredentials;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;

/**
 * Connection through an application link: the entity link named in the credentials must still
 * exist for the space before the publisher service gets the credentials.
 */
public abstract class ApplinkConnectionCommand extends ConnectionCommand {

    private final ConfluenceRemotePublishingAppLinkService appLinkService;

    public ApplinkConnectionCommand(RemotePublisherService remotePublisherService, ConfluenceRemotePublishingAppLinkService appLinkService,
                                    Credentials credentials, String spaceKey, String configName) {
        super(remotePublisherService, credentials, spaceKey, configName);
        this.appLinkService = appLinkService;
    }

    @Override
    protected void validateCredentials() {
        try {
            credentials.validate();
            // The cast assumes application-link credentials. Any other type throws
            // ClassCastException, which the generic catch below turns into an "Invalid publishing
            // credentials" error.
            if (appLinkService.getEntityLink(((AppLinkCredentials) credentials).getEntityLinkKey(), spaceKey) == null) {
                throw new RemotePublishingException("application link '" + ((AppLinkCredentials) credentials).getEntityLinkName() + "' not found");
            }
        } catch (RemotePublishingException e) {
            // Rethrown unchanged so that the "not found" message and other errors of this type are
            // not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RemotePublishingException("Invalid publishing credentials: " + e.getMessage());
        }
        // Reached only when every check passed, so the service never receives credentials whose
        // link did not resolve.
        this.remotePublisherService.setCredentials(credentials, spaceKey, configName);
    }

    @Override
    protected ConnectionCommand prepareConnection() {
        this.remotePublisherService.doLogin();
        return this;
    }
}
