/*
 * Sends REST calls to a remote Confluence host through the SAL RequestFactory, using basic
 * authentication from credentials stored earlier. Each public petition method builds a full URL by
 * putting hostUrl before a path pattern, whose placeholders are filled with URL-encoded
 * parameters. It then hands the URL to a helper for its HTTP verb. Helpers return the parsed JSON
 * body, an empty object node as a success marker, or null on any failure. setRemoteCredentials
 * must be called before any request, because hostUrl and credentials are instance fields that
 * every later call reads.
 */
package com.brineren.confluence.remotepublishing.utils;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.RequestFilePart;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceRestAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProxiedRestApiAction implements ApiAction {
    ;
    private static final Logger log = LoggerFactory.getLogger(ProxiedRestApiAction.class);

    /**
     * Injected SAL factory; every helper creates a fresh Request from it, so no request state
     * carries over between calls.
     */
    private final RequestFactory<?> requestFactory;

    /**
     * Prefix for every built URL; while still empty, generatePageUrl yields just the path.
     */
    private String hostUrl = "";
    /**
     * Null until setRemoteCredentials runs, so any request helper called before then throws
     * NullPointerException when it reads the user name.
     */
    private UserCredentials credentials;

    /**
     * Holds the last token scraped by getAtlassianToken; a failed fetch leaves the previous value,
     * which is then returned again.
     */
    private String atlassianToken = null;

    private final AttachmentManager attachmentManager;

    public ProxiedRestApiAction(@ComponentImport final RequestFactory<?> requestFactory,@ComponentImport AttachmentManager attachmentManager) {
        this.requestFactory = requestFactory;
        this.attachmentManager = attachmentManager;
    }

    @Override
    public void setRemoteCredentials(Credentials credentials, String spaceKey) {
        // The cast means any Credentials that is not a UserCredentials throws ClassCastException
        // here, before either field changes.
        this.credentials = (UserCredentials) credentials;
        this.hostUrl = ((UserCredentials) credentials).getUrl();
    }

    @Override
    public JsonNode httpGetPetition(ConfluenceRestAPI petitionType, boolean getJson, boolean useToken, String... urlParameters) {
        // The enum supplies the path pattern, and generatePageUrl fills its {0}, {1}… slots from
        // urlParameters.
        String formattedUrl = generatePageUrl(petitionType.getUrl(), urlParameters);
        return doGetRequest(formattedUrl, getJson, useToken);
    }

    @Override
    public JsonNode httpGetPetition(String url, boolean getJson, boolean useToken, String... urlParameters) {
        String formattedUrl = generatePageUrl(url, urlParameters);
        return doGetRequest(formattedUrl, getJson, useToken);
    }

    @Override
    public JsonNode httpPostPetition(ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, String... urlParameters) {
        String formattedUrl = generatePageUrl(petitionType.getUrl(), urlParameters);
        // No body is sent, and doPostRequest defaults the content type to application/json.
        return doPostRequest(formattedUrl, getJson, null, null, null);

    }

    @Override
    public JsonNode httpPostPetition(StringEntity stringEntity, ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck, String... urlParameters) {
        String formattedUrl = generatePageUrl(petitionType.getUrl(), urlParameters);
        return doPostRequest(formattedUrl, getJson, stringEntity,null, null);
    }

    @Override
    public JsonNode httpPostPetition(List<NameValuePair> form, ConfluenceRestAPI petitionType, boolean getJson, boolean useToken) {
        // The form pairs become a UTF-8 URL-encoded body; this overload takes no URL parameters,
        // so the pattern is used as is.
        StringEntity stringEntity = new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
        String formattedUrl = generatePageUrl(petitionType.getUrl());
        return doPostRequest(formattedUrl, getJson, stringEntity, null, null,"application/x-www-form-urlencoded");
    }

    @Override
    public JsonNode httpPostPetition(MultipartEntityBuilder multipartEntityBuilder, ConfluenceRestAPI petitionType, boolean getJson, boolean removeAtlassianTokenCheck,Attachment attachment, String... urlParameters) {
        String formattedUrl = generatePageUrl(petitionType.getUrl(), urlParameters);
        // The builder is only checked for non-null; the uploaded bytes come from the attachment,
        // not from the builder.
        return doPostRequest(formattedUrl, getJson, null, multipartEntityBuilder,attachment);
    }

    @Override
    public JsonNode httpPutPetition(StringEntity stringEntity, ConfluenceRestAPI petitionType,String... urlParameters) {
        String formattedUrl = generatePageUrl(petitionType.getUrl(), urlParameters);
        return doPutRequest(formattedUrl, stringEntity);
    }

    @Override
    public JsonNode httpDeletePetition(ConfluenceRestAPI petitionType, boolean getJson,String... urlParameters) {
        String formattedUrl = generatePageUrl(petitionType.getUrl(), urlParameters);
        return doDeleteRequest(formattedUrl, getJson);
    }

    /**
     * The host name from the URL becomes the basic-auth realm; the body is parsed as JSON or only
     * its status checked, depending on getJson.
     */
    private JsonNode doGetRequest(String url, boolean getJson, boolean useAtlassianToken) {
        try {
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.GET, url);
            request.addBasicAuthentication(getHostName(url), credentials.getRemoteUserName(), credentials.getPassword());
            log.debug("calling GET to {} ,transformBoolean {}", url, getJson);
            // The scraped token is appended directly to the URL, so the request URL is reset after
            // authentication was added.
            if (useAtlassianToken) {
                url = checkUrlContainsToken(url);
                request.setUrl(url);
                request.setHeader("x-atlassian-token", "no-check");
            }
            if (getJson) {
                return request.executeAndReturn(this::getJsonFromResponse);
            } else {
                return request.executeAndReturn(this::checkStatusCode);
            }
        } catch (URISyntaxException | ResponseException e) {
            log.error("error making post call to  {}", url, e);
        }
        // Reached only when the URL cannot be parsed or the call throws ResponseException.
        return null;

    }

    private JsonNode doPostRequest(String url, boolean getJson, StringEntity stringEntity, MultipartEntityBuilder multipartEntityBuilder,Attachment attachment) {
        return  doPostRequest(url,getJson,stringEntity,multipartEntityBuilder,attachment,"application/json");
    }

    /**
     * Adds basic auth, optionally attaches one file part, and sets the string body with
     * contentType. It then parses JSON or checks the status, as getJson says. The temp file is
     * removed in every case.
     */
    private JsonNode doPostRequest(String url, boolean getJson, StringEntity stringEntity, MultipartEntityBuilder multipartEntityBuilder,Attachment attachment,String contentType) {
        List<RequestFilePart> requestFileParts = null;
        try {
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.POST, url);
            request.addBasicAuthentication(getHostName(url), credentials.getRemoteUserName(), credentials.getPassword());
            // A file is attached only when both the builder and the attachment are present; either
            // one alone gives a plain post.
            if (multipartEntityBuilder != null && attachment!=null) {
                requestFileParts = generateFilePartFromMultipartEntityBuilder(attachment);
                request.setFiles(requestFileParts);
                request.setHeader("x-atlassian-token", "no-check");
            }
            log.debug("calling Post to {},transformBoolean {}, Request Headers {}", url, getJson, request.getHeaders());
            // Form posts also get the no-check header; HTTP header names ignore case, so this
            // matches the lower-case form used elsewhere.
            if (contentType.equals("application/x-www-form-urlencoded")){
                request.setHeader("X-Atlassian-Token","no-check");
            }
            if (stringEntity != null) {
                // The SAL request takes its body as a string, so the entity stream is read fully
                // and decoded as UTF-8.
                String body = new String(stringEntity.getContent().readAllBytes(), StandardCharsets.UTF_8);
                request.setRequestBody(body,contentType) ;
            }
            if (getJson) {
                return request.executeAndReturn(this::getJsonFromResponse);
            } else {
                return request.executeAndReturn(this::checkStatusCode);
            }
        } catch (ResponseException | URISyntaxException | IOException e) {
            log.error("Error doing Post request to {}", url, e);
        } finally {
            // Runs on success and on error, so each temp copy made for the upload is deleted after
            // the call.
            if (requestFileParts != null) {
                requestFileParts.forEach(part -> part.getFile().delete());
            }
        }
        return null;

    }

    /**
     * Unlike the other helpers, PUT always parses the response as JSON and has no status-only
     * mode.
     */
    private JsonNode doPutRequest(String url, StringEntity stringEntity) {
        try {
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.PUT, url);
            log.debug("calling Put to {} , Request headers {}", url, request.getHeaders());
            request.addBasicAuthentication(getHostName(url), credentials.getRemoteUserName(), credentials.getPassword());
            if (stringEntity != null) {
                String body = new String(stringEntity.getContent().readAllBytes(), StandardCharsets.UTF_8);
                request.setRequestBody(body, "application/json");
            }
            return request.executeAndReturn(this::getJsonFromResponse);
        } catch (ResponseException | URISyntaxException | IOException ex) {
            log.error("error on post request {}", url, ex);
        }
        return null;
    }

    private JsonNode doDeleteRequest(String url, boolean getJson) {
        try {
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.DELETE, url);
            log.debug("calling Delete to {} , Request headers {}", url, request.getHeaders());
            request.addBasicAuthentication(getHostName(url), credentials.getRemoteUserName(), credentials.getPassword());
            if (getJson) {
                return request.executeAndReturn(this::getJsonFromResponse);
            } else {
                return request.executeAndReturn(this::checkStatusCode);
            }
        } catch (URISyntaxException | ResponseException e) {
            log.error("error making post call to  {}", url, e);
        }
        return null;

    }

    /**
     * Used as the response handler; any read or parse failure is logged and turns into null, not
     * an exception.
     */
    private JsonNode getJsonFromResponse(Response response) {
        try {
            String jsonString = response.getResponseBodyAsString();
            log.debug("Response status {} , Response Headers {} ,ResponseBody {} ,", response.getStatusCode(), response.getHeaders(), jsonString);
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readTree(jsonString);
        } catch (Exception e) {
            log.error("error getting json from entity", e.getCause());
        }
        return null;
    }

    private JsonNode checkStatusCode(Response response) {
        int statusCode = response.getStatusCode();
        // Only these codes count as success; for example a 201 Created response gives null, the
        // same as a failure.
        if (statusCode == 200 || statusCode == 202 || statusCode == 204 || statusCode == 302) {
            ObjectMapper mapper = new ObjectMapper();
            // An empty object node lets callers tell success from null without a body being
            // parsed.
            return mapper.createObjectNode();
        }
        return null;
    }

    private String getHostName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String hostname = uri.getHost();
        if (hostname != null) {
            return hostname.startsWith("www.") ? hostname.substring(4) : hostname;
        }
        log.warn("Could not get hostname for {}", url);
        return "";
    }

    /**
     * Encodes in place, so the caller's varargs array is changed. URLEncoder uses form encoding,
     * so "My Page" becomes "My+Page".
     */
    private void encodeParameters(String... urlParameters) {
        for (int i = 0; i < urlParameters.length; i++) {
            urlParameters[i] = URLEncoder.encode(urlParameters[i], StandardCharsets.UTF_8);
        }
    }

    /**
     * Example: hostUrl "H", pattern "/x/{0}/{1}" and parameters "a b", "c" give "H/x/a+b/c". With
     * no parameters, MessageFormat is skipped, so placeholders and quotes stay literal.
     */
    private String generatePageUrl(String urlFormat, String... urlParameters) {
        if (urlParameters.length > 0) {
            encodeParameters(urlParameters);
            // MessageFormat treats single quotes in the pattern as quoting characters, so patterns
            // holding a literal apostrophe need it doubled.
            MessageFormat messageFormat = new MessageFormat(urlFormat);
            return hostUrl + messageFormat.format(urlParameters);
        } else {
            return hostUrl + urlFormat;
        }

    }

    /**
     * Loads the host's root page and takes the content of the atlassian-token meta tag.
     * substringBetween gives null when the markers are absent.
     */
    private String getAtlassianToken() {
        try {
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.GET, hostUrl);
            request.addBasicAuthentication(getHostName(hostUrl), credentials.getRemoteUserName(), credentials.getPassword());
            request.setHeader("Content-Type", "text/html");
            atlassianToken = request.executeAndReturn(response -> StringUtils.substringBetween(response.getResponseBodyAsString(), "name=\"atlassian-token\" content=\"", "\">"));
        } catch (URISyntaxException | ResponseException e) {
            log.error("Error getting the atlassian-token", e);
        }
        return atlassianToken;
    }

    private String checkUrlContainsToken(String url) {
        String token = getAtlassianToken();
        // The token is appended with no separator, so the URL passed in must already end with the
        // text that should come before it.
        return token == null ? url : url + token;
    }

    private List<RequestFilePart> generateFilePartFromMultipartEntityBuilder(Attachment attachment) throws IOException {
        // Each upload gets its own temp file; doPostRequest deletes it once the request is done.
        File file = File.createTempFile("attachment", ".tmp");
        try (InputStream attachmentData = attachmentManager.getAttachmentData(attachment)) {
            log.debug("Adding file to request ,{}",file.getAbsolutePath());
            // the temp file already exists, so it has to be overwritten
            Files.copy(attachmentData, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The part's field name is "file", and it takes its media type and file name from the
        // attachment.
        RequestFilePart filePart = new RequestFilePart(attachment.getMediaType(), attachment.getFileName(), file, "file");
        return Collections.singletonList(filePart);
    }
}
