/*
 * The contract for calls to the remote REST API. setRemoteCredentials configures the target, and
 * the petitions then send GET, POST, PUT or DELETE requests to a ConfluenceRestAPI endpoint or a
 * URL string. The POST overloads differ only in their body: none, a string entity, a form, or a
 * multipart entity with its attachment.
 */
package com.brineren.confluence.remotepublishing.utils.contracts;

import com.atlassian.confluence.pages.Attachment;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceRestAPI;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Calls the remote REST API. Each petition fills the endpoint's placeholders with the URL
 * parameters and returns the parsed JSON (getJson) or an empty object for a successful status, and
 * null on failure.
 */
public interface ApiAction {

    /**
     * Must be called before any petition. spaceKey is the local space, which ApplinkRestApiAction
     * uses to resolve the entity link.
     */
    void setRemoteCredentials(Credentials credentials, String spaceKey);

    JsonNode httpGetPetition(ConfluenceRestAPI petitionType, boolean getJson, boolean useToken, String... urlParameters);

    /**
     * Takes a full URL string instead of an enum endpoint. The URL parameters still fill its
     * placeholders.
     */
    JsonNode httpGetPetition(String url, boolean getJson, boolean useToken, String... urlParameters);

    JsonNode httpPostPetition(ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, String... urlParameters);

    JsonNode httpPostPetition(StringEntity stringEntity, ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, String... urlParameters);

    /**
     * The form overload takes no URL parameters, so it fits endpoints without placeholders, such
     * as LOGIN.
     */
    JsonNode httpPostPetition(List<NameValuePair> form, ConfluenceRestAPI petitionType, boolean getJson, boolean useToken);

    JsonNode httpPostPetition(MultipartEntityBuilder multipartEntityBuilder, ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, Attachment attachment, String... urlParameters);

    /**
     * PUT and DELETE take no token flag.
     */
    JsonNode httpPutPetition(StringEntity stringEntity, ConfluenceRestAPI petitionType, String... urlParameters);

    JsonNode httpDeletePetition(ConfluenceRestAPI petitionType, boolean getJson, String... urlParameters);
}
