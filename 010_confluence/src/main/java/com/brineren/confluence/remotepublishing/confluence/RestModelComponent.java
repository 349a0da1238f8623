/*
 * Turns local pages and blog posts into JSON request bodies for the remote content API and reads
 * remote content answers back into RemotePageManifest objects. Cloud bodies are built by
 * v2Content, which addresses the space by id and puts the body under body.representation and
 * body.value. Server bodies address the space by key and nest the body under body.storage through
 * storageBody. generateUpdateObject chooses between the two from the credentials. The
 * update*Manifest methods mirror a sent update on the local manifest without a further remote
 * read.
 */
package com.brineren.confluence.remotepublishing.confluence;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds the JSON payloads of the remote REST API (v1 for Server/Data Center, v2 for Cloud) and
 * the manifests read back from its answers.
 */
public class RestModelComponent {

    /**
     * Confluence storage format: used as the v1 body key and as the representation value in both
     * APIs.
     */
    private static final String STORAGE = "storage";
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Cloud v2 page creation; a parent id of 0 creates the page at the top of the space.
     */
    public String generateCreatePageV2Payload(Page page, long parentId, Credentials credentials) {
        ObjectNode payload = v2Content(credentials, page.getTitle(), page.getBodyAsString());
        // Parent 0 means the top of the space, so no parentId is written. For example, parent 42
        // is sent as the string "42".
        if (parentId != 0) {
            payload.put("parentId", String.valueOf(parentId));
        }
        return payload.toString();
    }

    public String generateCreateBlogPostV2Payload(BlogPost blog, Credentials credentials) {
        return v2Content(credentials, blog.getTitle(), blog.getBodyAsString()).toString();
    }

    /**
     * Server/Data Center page creation; a parent id of 0 creates the page at the top of the space.
     */
    public String generatePageForCreation(String title, String body, long parentId, Credentials credentials) {
        ObjectNode payload = mapper.createObjectNode();
        payload.put("type", "page");
        payload.put("title", title);
        payload.putObject("space").put("key", credentials.getRemoteSpaceKey());
        if (parentId != 0) {
            // v1 sets the parent through a one-element ancestors array. For example, parent 42
            // gives ancestors [{"id": 42}] with a numeric id.
            payload.putArray("ancestors").addObject().put("id", parentId);
        }
        storageBody(payload, body);
        return payload.toString();
    }

    /**
     * Moves a page under another parent; the version must be the next remote version.
     */
    public JsonNode generatePageToUpdateAncestors(long version, long parentId, String title) {
        ObjectNode payload = mapper.createObjectNode();
        payload.put("type", "page");
        payload.put("title", title);
        payload.put("status", "current");
        // The version is written as given. Unlike generateUpdateObject, nothing is added to it, so
        // the caller passes the next version.
        payload.putObject("version").put("number", version);
        // The parent is written both in the v1 ancestors form and in the v2 parentId form, so one
        // object serves either API.
        payload.putArray("ancestors").addObject().put("id", parentId);
        payload.put("parentId", String.valueOf(parentId));
        return payload;
    }

    /**
     * Updates remote content whose current remote version is the given one. A parent id of null
     * (blog posts) or "0" leaves the content without parent.
     */
    public JsonNode generateUpdateObject(Credentials credentials, long version, String title, String body, String type,
                                         String parentId, String contentStatus, String remoteId, Long spaceId) {
        // Blog posts pass null and top-level pages pass "0"; in both cases no parent field is
        // written.
        boolean hasParent = parentId != null && !"0".equals(parentId);
        ObjectNode payload;
        if (credentials.isCloudConfluenceEnvironment()) {
            // Cloud: a v2 body plus the content id and, when known, the numeric space id as a
            // string. This replaces the spaceId that v2Content took from the credentials.
            payload = v2Content(credentials, title, body);
            payload.put("id", remoteId);
            if (spaceId != null) {
                payload.put("spaceId", String.valueOf(spaceId));
            }
            if (hasParent) {
                payload.put("parentId", parentId);
            }
        } else {
            // Server: a v1 body with type, space key, ancestors and storage body; the spaceId
            // argument is not used here.
            payload = mapper.createObjectNode();
            payload.put("id", remoteId);
            payload.put("type", type);
            payload.put("title", title);
            payload.putObject("space").put("key", credentials.getRemoteSpaceKey());
            if (hasParent) {
                payload.putArray("ancestors").addObject().put("id", parentId);
            }
            storageBody(payload, body);
        }
        // Written after both branches, so it replaces the "current" that v2Content set. A null
        // status means current.
        payload.put("status", contentStatus == null ? "current" : contentStatus);
        // The version sent is one above the current remote version given, e.g. 7 is sent as 8.
        payload.putObject("version").put("number", version + 1);
        return payload;
    }

    public RemotePageManifest createRemotePageManifest(Page page, JsonNode response, Credentials credentials) {
        RemotePageManifest manifest = generatePageOrBlogManifest(response, credentials);
        // A top-level page has no local parent, so the parent title read from the answer is kept.
        if (page.getParent() != null) {
            manifest.setParentTitle(page.getParent().getTitle());
        }
        // Labels come from the local page, minus personal ones, not from the remote answer.
        manifest.setLabels(filterPersonalLabels(page.getLabels()));
        return manifest;
    }

    public RemotePageManifest createRemoteBlogManifest(JsonNode response, Credentials credentials) {
        // An answer that is missing or has no id gives null here, because
        // generatePageOrBlogManifest requires the id.
        if (response == null || !response.has("id")) {
            return null;
        }
        return generatePageOrBlogManifest(response, credentials);
    }

    /**
     * Reads a content answer of either API: id, title, version, space and, for v1, the parent from
     * the ancestors.
     */
    public RemotePageManifest generatePageOrBlogManifest(JsonNode response, Credentials credentials) {
        RemotePageManifest manifest = new RemotePageManifest();
        // The answer must carry an id. The other fields fall back through path to empty text or 0
        // when absent.
        manifest.setPageId(response.get("id").asText());
        manifest.setTitle(response.path("title").asText());
        manifest.setVersion(response.path("version").path("number").asLong());
        // v1 answers carry space.key; for v2 answers, which lack it, the credentials' remote space
        // key is used.
        manifest.setSpaceKey(response.path("space").path("key").asText(credentials.getRemoteSpaceKey()));
        // v2 gives spaceId at the top level and v1 may nest it as space.id. If both are absent,
        // spaceId is left unset.
        if (response.has("spaceId")) {
            manifest.setSpaceId(response.get("spaceId").asLong());
        } else if (response.path("space").has("id")) {
            manifest.setSpaceId(response.path("space").get("id").asLong());
        }
        // v2 names the parent in parentId. The v1 ancestors below override it when present.
        if (response.hasNonNull("parentId")) {
            manifest.setParentId(response.get("parentId").asText());
        }
        JsonNode ancestors = response.path("ancestors");
        if (ancestors.isArray() && ancestors.size() > 0) {
            // The last ancestor is the direct parent, e.g. ancestors [root, section] give section.
            // Its title is null when not included.
            JsonNode parent = ancestors.get(ancestors.size() - 1);
            manifest.setParentId(parent.path("id").asText());
            manifest.setParentTitle(parent.path("title").asText(null));
        }
        JsonNode links = response.path("_links");
        if (links.has("webui")) {
            // The web link is base plus the relative webui path; without a base, only the relative
            // path is kept.
            manifest.setUrl(links.path("base").asText("") + links.get("webui").asText());
        }
        return manifest;
    }

    /**
     * After an update the remote content holds the next version, the page's title and its shared
     * labels.
     */
    public RemotePageManifest updateRemotePageManifest(Page page, RemotePageManifest manifest) {
        updateContentManifest(page, manifest);
        // Always reset, so a page that now sits at the top of the space loses its old parent
        // title.
        manifest.setParentTitle(page.getParent() != null ? page.getParent().getTitle() : null);
        return manifest;
    }

    public RemotePageManifest updateRemoteBlogManifest(BlogPost blog, RemotePageManifest manifest) {
        updateContentManifest(blog, manifest);
        return manifest;
    }

    /**
     * Personal labels (namespace "my") stay local.
     */
    public List<Label> filterPersonalLabels(List<Label> labels) {
        // Only labels in Namespace.PERSONAL are dropped; labels in any other namespace are kept.
        return labels.stream()
                .filter(label -> !Namespace.PERSONAL.equals(label.getNamespace()))
                .collect(Collectors.toList());
    }

    private void updateContentManifest(AbstractPage content, RemotePageManifest manifest) {
        // Matches the increment generateUpdateObject sent, so the manifest follows the remote copy
        // without re-reading it. For example, 7 becomes 8.
        manifest.setVersion(manifest.getVersion() + 1);
        manifest.setTitle(content.getTitle());
        manifest.setLabels(filterPersonalLabels(content.getLabels()));
    }

    private ObjectNode v2Content(Credentials credentials, String title, String body) {
        ObjectNode payload = mapper.createObjectNode();
        // The space id comes from the credentials as a string; generateUpdateObject may replace
        // it.
        payload.put("spaceId", String.valueOf(credentials.getRemoteSpaceId()));
        payload.put("status", "current");
        payload.put("title", title);
        ObjectNode bodyNode = payload.putObject("body");
        bodyNode.put("representation", STORAGE);
        bodyNode.put("value", body);
        return payload;
    }

    private void storageBody(ObjectNode payload, String body) {
        // v1 nests the body as body.storage.value, with the representation beside it.
        ObjectNode storage = payload.putObject("body").putObject(STORAGE);
        storage.put("value", body);
        storage.put("representation", STORAGE);
    }
}
