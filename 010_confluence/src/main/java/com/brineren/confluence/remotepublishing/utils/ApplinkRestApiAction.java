/*
 * Makes an application link usable wherever an ApiAction is expected. setRemoteCredentials
 * resolves the entity link for the local space and wraps the link's authenticated request factory
 * in LinkRequestFactory. It then builds a ProxiedRestApiAction on that factory, with the link's
 * RPC URL as the base URL and the remote space key taken from the credentials. Every petition
 * method hands its arguments unchanged to that inner action and returns its result.
 * setRemoteCredentials must therefore run before any petition, and each call replaces the inner
 * action, so the last link set is the one used.
 */
package com.brineren.confluence.remotepublishing.utils;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.applink.ConfluenceRemotePublishingAppLinkService;
import com.brineren.confluence.remotepublishing.credentials.models.AppLinkCredentials;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceRestAPI;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.springframework.stereotype.Component;

/**
 * Sends the REST calls of an application link configuration: the calls are those of
 * ProxiedRestApiAction, made with requests of the link's authenticated request factory against the
 * link's URL.
 */
@Component
public class ApplinkRestApiAction implements ApiAction {

    private final ConfluenceRemotePublishingAppLinkService appLinkService;
    private final AttachmentManager attachmentManager;
    /**
     * Not final because each setRemoteCredentials call builds a new one. It is null until the
     * first call, so a petition made before then throws NullPointerException.
     */
    private ProxiedRestApiAction linkApiAction;

    public ApplinkRestApiAction(ConfluenceRemotePublishingAppLinkService appLinkService, @ComponentImport AttachmentManager attachmentManager) {
        this.appLinkService = appLinkService;
        this.attachmentManager = attachmentManager;
    }

    @Override
    public void setRemoteCredentials(Credentials credentials, String spaceKey) {
        // Any Credentials type other than AppLinkCredentials throws ClassCastException here,
        // before the lookup.
        AppLinkCredentials appLinkCredentials = (AppLinkCredentials) credentials;
        EntityLink entityLink;
        // A lookup failure is reported with the link's display name as "not available", keeping
        // the original exception as cause. A lookup that simply finds nothing is reported as "not
        // found" below.
        try {
            entityLink = appLinkService.getEntityLink(appLinkCredentials.getEntityLinkKey(), spaceKey);
        } catch (Exception e) {
            throw new RemotePublishingException("application link '" + appLinkCredentials.getEntityLinkName() + "' not available", e);
        }
        // A link that no longer exists, or is no longer tied to this local space, comes back as
        // null.
        if (entityLink == null) {
            throw new RemotePublishingException("application link '" + appLinkCredentials.getEntityLinkName() + "' not found");
        }
        ApplicationLink applicationLink = entityLink.getApplicationLink();
        // Requests are authenticated by the link's own request factory, so the inner action needs
        // no user or password of its own.
        linkApiAction = new ProxiedRestApiAction(new LinkRequestFactory(applicationLink.createAuthenticatedRequestFactory()), attachmentManager);
        // These UserCredentials carry only the link's RPC URL as base URL and the remote space
        // key; no user or password is set. The local space key is passed on unchanged.
        linkApiAction.setRemoteCredentials(UserCredentials.builder()
                .url(applicationLink.getRpcUrl().toString())
                .remoteSpaceKey(credentials.getRemoteSpaceKey())
                .build(), spaceKey);
    }

    @Override
    public JsonNode httpGetPetition(ConfluenceRestAPI petitionType, boolean getJson, boolean useToken, String... urlParameters) {
        // This and every petition below pass straight through to the inner action. Its JsonNode,
        // or null on failure, is returned as is.
        return linkApiAction.httpGetPetition(petitionType, getJson, useToken, urlParameters);
    }

    @Override
    public JsonNode httpGetPetition(String url, boolean getJson, boolean useToken, String... urlParameters) {
        return linkApiAction.httpGetPetition(url, getJson, useToken, urlParameters);
    }

    @Override
    public JsonNode httpPostPetition(ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, String... urlParameters) {
        return linkApiAction.httpPostPetition(petitionType, getJson, removeAtlassianTokenCheck, urlParameters);
    }

    @Override
    public JsonNode httpPostPetition(StringEntity stringEntity, ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, String... urlParameters) {
        return linkApiAction.httpPostPetition(stringEntity, petitionType, getJson, removeAtlassianTokenCheck, urlParameters);
    }

    @Override
    public JsonNode httpPostPetition(List<NameValuePair> form, ConfluenceRestAPI petitionType, boolean getJson, boolean useToken) {
        return linkApiAction.httpPostPetition(form, petitionType, getJson, useToken);
    }

    @Override
    public JsonNode httpPostPetition(MultipartEntityBuilder multipartEntityBuilder, ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, Attachment attachment, String... urlParameters) {
        return linkApiAction.httpPostPetition(multipartEntityBuilder, petitionType, getJson, removeAtlassianTokenCheck, attachment, urlParameters);
    }

    @Override
    public JsonNode httpPutPetition(StringEntity stringEntity, ConfluenceRestAPI petitionType, String... urlParameters) {
        return linkApiAction.httpPutPetition(stringEntity, petitionType, urlParameters);
    }

    @Override
    public JsonNode httpDeletePetition(ConfluenceRestAPI petitionType, boolean getJson, String... urlParameters) {
        return linkApiAction.httpDeletePetition(petitionType, getJson, urlParameters);
    }

    /**
     * The link's request factory as the SAL request factory that ProxiedRestApiAction takes.
     */
    private static class LinkRequestFactory implements RequestFactory<Request<?, ?>> {
        /**
         * The link's factory, which signs each request it creates for the link.
         */
        private final ApplicationLinkRequestFactory linkRequestFactory;

        LinkRequestFactory(ApplicationLinkRequestFactory linkRequestFactory) {
            this.linkRequestFactory = linkRequestFactory;
        }

        @Override
        public Request<?, ?> createRequest(Request.MethodType methodType, String url) {
            // createRequest cannot declare the checked CredentialsRequiredException, so it is
            // rethrown as the unchecked RemotePublishingException. The applinks API raises it when
            // the link needs the user's authorisation before it can make requests.
            try {
                return linkRequestFactory.createRequest(methodType, url);
            } catch (CredentialsRequiredException e) {
                throw new RemotePublishingException("the application link needs authorisation: " + e.getMessage(), e);
            }
        }

        @Override
        public boolean supportsHeader() {
            // Reports header support unconditionally; no check is made against the link.
            return true;
        }
    }
}
