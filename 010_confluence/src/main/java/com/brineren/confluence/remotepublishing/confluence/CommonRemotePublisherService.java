/*
 * Publishes local Confluence pages, blog posts, labels and attachments to a remote Confluence
 * space over REST. Each call picks Cloud or Data Center endpoints from the shared credentials.
 * setCredentials must run first: it stores the credentials and space key and passes them to
 * apiAction, which every HTTP request here goes through. Creating or updating a page sends a JSON
 * payload, syncs labels by diffing local and remote lists, moves already-published children under
 * the page's remote id, and reorders siblings so remote positions follow local sort order. Remote
 * content is found by title, and a remote id of 0 means no match.
 */
package com.brineren.confluence.remotepublishing.confluence;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.HtmlUtil;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfiguration;
import com.brineren.confluence.remotepublishing.config.RemotePublishingConfigurationManager;
import com.brineren.confluence.remotepublishing.confluence.manifest.AncestorManifestOperation;
import com.brineren.confluence.remotepublishing.confluence.manifest.AttachmentManifestOperation;
import com.brineren.confluence.remotepublishing.confluence.manifest.LabelManifestOperation;
import com.brineren.confluence.remotepublishing.confluence.manifest.RemoteManifestOperationExecutor;
import com.brineren.confluence.remotepublishing.credentials.models.Credentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceCloudRestApi;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceContentType;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceDCRestApi;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceRestAPI;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonRemotePublisherService implements RemotePublisherService {
    private static final Logger log = LoggerFactory.getLogger(CommonRemotePublisherService.class);

    /**
     * Receives the space configuration once a remote space id has been resolved in setCredentials.
     */
    protected final RemotePublishingConfigurationManager remotePublishingConfigurationManager;
    /**
     * Builds the request payloads and turns remote JSON responses into manifests.
     */
    protected final RestModelComponent restModelComponent;
    /**
     * Each manifest read adds its label, attachment and ancestor operations to this executor.
     */
    private final RemoteManifestOperationExecutor remoteManifestOperationExecutor;
    /**
     * Serves both as the key read from remote content responses and as the form field name in move
     * requests.
     */
    private static final String POSITION = "position";
    protected static final String RESULTS = "results";
    /**
     * The two move modes: "append" places a page under a parent, and "below" places it right after
     * a sibling.
     */
    private static final String POSITION_APPEND = "append";
    private static final String POSITION_BELOW = "below";
    /**
     * Shared by nearly every method to choose between Cloud and Data Center endpoints, and to
     * supply the remote space key or id.
     */
    protected Credentials credentials;
    protected String spaceKey;
    /**
     * Not assigned in this class, so it must be set before setCredentials is called, since
     * setCredentials dereferences it.
     */
    protected ApiAction apiAction;

    /**
     * Builds its own helpers; credentials and spaceKey stay null until setCredentials runs.
     */
    public CommonRemotePublisherService(RemotePublishingConfigurationManager remotePublishingConfigurationManager) {
        super();
        this.remotePublishingConfigurationManager = remotePublishingConfigurationManager;
        this.restModelComponent = new RestModelComponent();
        this.remoteManifestOperationExecutor = new RemoteManifestOperationExecutor();
    }

    @Override
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
        // Uses whatever spaceKey is current, so the three-argument overload assigns spaceKey
        // before delegating here.
        this.apiAction.setRemoteCredentials(credentials, spaceKey);
    }

    @Override
    public void setCredentials(Credentials credentials, String spaceKey, String configName) {
        // Assigned before delegating so that apiAction receives this key rather than the previous
        // one.
        this.spaceKey = spaceKey;
        setCredentials(credentials);
        // When the credentials need a numeric remote space id, it is resolved from the remote
        // space key. The configuration, now holding that id, is then stored under the local space
        // key.
        if (credentials.needsRemoteSpaceId()) {
            credentials.setRemoteSpaceId(getSpaceIdBySpaceKey(credentials.getRemoteSpaceKey()));
            remotePublishingConfigurationManager.putSpaceConfiguration(spaceKey, new RemotePublishingConfiguration(configName, credentials));
        }
    }

    @Override
    public void checkRemoteSpace() {
        JsonNode response = apiAction.httpGetPetition(ConfluenceDCRestApi.CHECK_SPACE, false, false,credentials.getRemoteSpaceKey());
        // A null response covers both a missing space and a space the user cannot view, so the
        // message names both; the key is HTML-encoded before it goes into the message.
        if (response == null) {
            throw new RemotePublishingException("space with key '" + HtmlUtil.htmlEncode(credentials.getRemoteSpaceKey()) + "' does not exist, or user not allowed to view the space");
        }
    }

    private long getSpaceIdBySpaceKey(String spaceKey) {
        JsonNode response = apiAction.httpGetPetition(ConfluenceCloudRestApi.GET_SPACES, true, false,spaceKey);
        // Reads the id of the first match, so the response must contain at least one result.
        return response.get(RESULTS).get(0).get("id").asLong();
    }

    @Override
    public RemotePageManifest createRemote(AbstractPage absPage) {
        RemotePageManifest manifest = null;
        log.debug("Adding '" + absPage.getTitle() + "'(" + absPage.getSpaceKey() + ")");
        // Pages and blog posts follow separate creation paths; any other subtype, or a failed
        // creation, leaves manifest null and ends in the exception below.
        if (absPage instanceof Page) {
            manifest = createRemotePage((Page) absPage);
        } else if (absPage instanceof BlogPost) {
            manifest = createRemoteBlogPost((BlogPost) absPage);
        }
        if (manifest == null) {
            throw new RemotePublishingException("create remote blogpost failed");
        }
        return manifest;
    }

    protected RemotePageManifest createRemotePage(Page page) {
        // 0 means the page is created at the root of the remote space.
        long remoteParentPageId = 0;
        if (!page.getAncestors().isEmpty()) {
            // The last ancestor is the direct parent, looked up remotely by title; for ancestors
            // [Home, Guides] the remote id of "Guides" is used, or 0 if no page with that title
            // exists remotely.
            remoteParentPageId = getRemotePageId(page.getAncestors().get(page.getAncestors().size() - 1).getTitle(),
                    ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName());
        }
        JsonNode response = createPageContent(page, remoteParentPageId);
        // A null result makes createRemote throw.
        if (response == null || !response.has("id")) {
            return null;
        }
        if (!page.getLabels().isEmpty()) {
            addRemoteLabels(response.get("id").asText(), page.getLabels());
        }
        // Children already published remotely, matched by title, are moved under the new remote
        // page and then put in local sort order.
        List<Page> remotePublishedChildList = getRemotePublishedChildren(page);
        if (!remotePublishedChildList.isEmpty()) {
            changeParentForPublishedChildren(remotePublishedChildList, response.get("id").asLong());
            reorderPagesInRemote(page, remotePublishedChildList, response.get("id").asText());
        }
        // Adding a page changes its parent's child list, so the siblings are reordered too.
        if(page.getParent()!=null)
        reorderParentPagesAfterPageUpdate(page.getParent());

        return restModelComponent.createRemotePageManifest(page, response, credentials);
    }

    /**
     * Cloud searches by numeric space id and title only, while Data Center also filters by content
     * type. Both return the first match's id, or 0 when nothing is found.
     */
    protected long getRemotePageId(String title, String type) {
        JsonNode response;
        if (credentials.isCloudConfluenceEnvironment()) {
            response = apiAction.httpGetPetition(ConfluenceCloudRestApi.PAGE_CONTENT_EXIST, true, false,String.valueOf(credentials.getRemoteSpaceId()),
                    title);
            if (response == null || response.get(RESULTS) == null || response.get(RESULTS).isEmpty())
                return 0;
        } else {
            response = apiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_EXIST, true, false,credentials.getRemoteSpaceKey(),
                    title, type);
            if (response == null || !response.has("size")
                    || response.get("size").asInt() == 0)
                return 0;
        }
        return response.get(RESULTS).get(0).get("id").asLong();
    }

    /**
     * Uses the same title lookups as getRemotePageId but reads version.number; a missing page
     * gives 0, so callers that add 1 send version 1.
     */
    protected long getRemotePageVersion(String pageTitle) {
        JsonNode response;
        if (credentials.isCloudConfluenceEnvironment()) {
            response = apiAction.httpGetPetition(ConfluenceCloudRestApi.PAGE_CONTENT_EXIST, true, false,String.valueOf(credentials.getRemoteSpaceId()),
                    pageTitle
            );
            if (response == null || response.get(RESULTS) == null || response.get(RESULTS).isEmpty())
                return 0;
        } else {
            response = apiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_VERSION, true, false,credentials.getRemoteSpaceKey(),
                    pageTitle
            );
            if (response == null || !response.has("size")
                    || response.get("size").asInt() == 0)
                return 0;
        }
        return response.get(RESULTS).get(0).get("version").get("number").asLong();
    }

    private JsonNode createPageContent(AbstractPage page, long remoteParentPageId) {
        // The Cloud payload builder takes a Page, so on Cloud the argument must be a Page or the
        // cast throws; Data Center builds the payload from title and body only.
        StringEntity stringEntity = new StringEntity(credentials.isCloudConfluenceEnvironment() ?
                restModelComponent.generateCreatePageV2Payload((Page) page, remoteParentPageId, credentials) :
                restModelComponent.generatePageForCreation(
                        page.getTitle(),
                        page.getBodyAsString(),
                        remoteParentPageId,
                        credentials), ContentType.APPLICATION_JSON);
        return apiAction.httpPostPetition(
                stringEntity,
                credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.CREATE_PAGE : ConfluenceDCRestApi.CREATE_CONTENT, true,false
        );
    }

    private JsonNode createBlogContent(BlogPost blog) {
        // Data Center uses the generic content creation endpoint for both pages and blog posts,
        // and the blog payload is built locally by generateBlogForCreation.
        StringEntity stringEntity = new StringEntity(credentials.isCloudConfluenceEnvironment() ?
                restModelComponent.generateCreateBlogPostV2Payload(blog, credentials) :
                generateBlogForCreation(blog.getTitle(), blog.getBodyAsString()), ContentType.APPLICATION_JSON);
        return apiAction.httpPostPetition(
                stringEntity,
                credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.CREATE_BLOG_POST : ConfluenceDCRestApi.CREATE_CONTENT, true, false
        );
    }

    /**
     * Uses the same add-label endpoint for both environments. A failed request is only logged,
     * unlike label removal, which throws.
     */
    private void addRemoteLabels(String remoteContentId, List<Label> labelList) {
        if (log.isDebugEnabled()) log.debug("Adding labels of '" + remoteContentId);
        if (labelList.isEmpty()) return;

        ObjectMapper m = new ObjectMapper();
        ArrayNode labelArray = m.createArrayNode();
        // Personal labels are dropped; if nothing remains, the early return below skips the
        // request.
        for (Label label : restModelComponent.filterPersonalLabels(labelList)) {
            labelArray.add(generateLabelToAdd(label));
        }
        if (labelArray.isEmpty()) return;

        StringEntity stringEntity = new StringEntity(labelArray.toString(), ContentType.APPLICATION_JSON);
        JsonNode response = apiAction.httpPostPetition(
                stringEntity,
                ConfluenceDCRestApi.ADD_LABEL, true, false,
                remoteContentId);
        if (response == null) {
            log.error("add labels failed");
        }
    }

    /**
     * Each child is re-saved with the new ancestor, and the version sent is the remote version
     * plus one: a child at remote version 4 is sent as version 5.
     */
    protected void changeParentForPublishedChildren(List<Page> publishedChildPages, long remoteParentPageId) {
        for (Page child : publishedChildPages) {
            StringEntity stringEntity = new StringEntity(
                    restModelComponent.generatePageToUpdateAncestors(
                            getRemotePageVersion(child.getTitle()) + 1,
                            remoteParentPageId,
                            child.getTitle()
                    ).toString(),
                    ContentType.APPLICATION_JSON
            );
            // Children that cannot be found by title, giving id 0, are skipped.
            String pageId = String.valueOf(getRemotePageId(child.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(child).getContentTypeName()));
            if (!pageId.equals("0"))
                apiAction.httpPutPetition(
                        stringEntity,
                        credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.UPDATE_PAGE : ConfluenceDCRestApi.UPDATE_CONTENT, pageId
                );
        }
    }

    protected RemotePageManifest createRemoteBlogPost(BlogPost blog) {
        JsonNode response = createBlogContent(blog);
        // Label errors are logged so that a created blog post still returns its manifest.
        if (!blog.getLabels().isEmpty() && response != null && response.has("id")) {
            try {
                addRemoteLabels(response.get("id").asText(), blog.getLabels());
            } catch (RemotePublishingException e) {
                log.error(e.getMessage(), e.getCause());
            }
        }
        RemotePageManifest manifest = restModelComponent.createRemoteBlogManifest(response, credentials);
        // The manifest records the local non-personal labels rather than reading them back from
        // the remote response.
        manifest.setLabels(restModelComponent.filterPersonalLabels(blog.getLabels()));
        return manifest;
    }

    @Override
    public void checkRemoteSpacePermissions() {
        // Creates a throwaway page at the root of the remote space to test write access, then
        // deletes and purges it at once.
        Page page = new Page();
        page.setTitle("Remote Publishing Permission Test Page");
        page.setBodyAsString("");
        JsonNode response = createPageContent(page, 0);
        if (response == null || !response.has("id")) {
            throw new RemotePublishingException("user '" + HtmlUtil.htmlEncode(((UserCredentials) credentials).getLoginUserName()) + "' cannot create pages in space '" + HtmlUtil.htmlEncode(credentials.getRemoteSpaceKey() + "'"));
        }
        removeRemotePage(response.get("id").asText(), true);
    }

    @Override
    public void removeRemotePage(String pageId, boolean purgeFromTrash) throws RemotePublishingException {
        log.debug("Removing '" + pageId + "'(purge from trash: " + purgeFromTrash + ")");

        // Data Center uses the generic content endpoints for every content type; Cloud has
        // separate page endpoints.
        ConfluenceRestAPI deleteUrl = ConfluenceDCRestApi.DELETE_CONTENT;
        ConfluenceRestAPI deleteFromTrashURL = ConfluenceDCRestApi.REMOVE_FROM_TRASH;
        if (credentials.isCloudConfluenceEnvironment()) {
            deleteUrl = ConfluenceCloudRestApi.DELETE_PAGE;
            deleteFromTrashURL = ConfluenceCloudRestApi.DELETE_PAGE_FROM_TRASH;
        }
        removeContent(pageId,purgeFromTrash, deleteUrl, deleteFromTrashURL);
    }

    @Override
    public void removeRemoteBlogpost(String blogpostId, boolean purgeFromTrash) throws RemotePublishingException {
        log.debug("Removing '" + blogpostId + "'(purge from trash: " + purgeFromTrash + ")");

        // Same pattern as removeRemotePage, but Cloud uses the blog post endpoints.
        ConfluenceRestAPI deleteUrl = ConfluenceDCRestApi.DELETE_CONTENT;
        ConfluenceRestAPI deleteTrashUrl = ConfluenceDCRestApi.REMOVE_FROM_TRASH;
        if (credentials.isCloudConfluenceEnvironment()) {
            deleteUrl = ConfluenceCloudRestApi.DELETE_BLOGPOST;
            deleteTrashUrl = ConfluenceCloudRestApi.DELETE_BLOGPOST_FROM_TRASH;
        }
        removeContent(blogpostId,purgeFromTrash, deleteUrl, deleteTrashUrl);
    }

    /**
     * The trash purge runs only if the delete succeeded. A null from either request throws, so the
     * purge response decides the outcome when it runs.
     */
    private void removeContent(String contentId,boolean purgeFromTrash, ConfluenceRestAPI deleteUrl, ConfluenceRestAPI deleteFromTrashURL) {
        JsonNode response = apiAction.httpDeletePetition(deleteUrl,false,contentId);
        if (purgeFromTrash && response!=null)
            response = apiAction.httpDeletePetition(deleteFromTrashURL,false,contentId);
        if (response == null)
            throw new RemotePublishingException("remove remote failed");
    }

    /**
     * Sends one existence request per local child, keeping the local child order.
     */
    protected List<Page> getRemotePublishedChildren(Page page) {
        List<Page> remotePublishedChilds = new ArrayList<>();
        for (Page child : page.getChildren()) {
            if (remotePageExists(child.getTitle())) {
                remotePublishedChilds.add(child);
            }
        }
        return remotePublishedChilds;
    }

    /**
     * Only checks presence: Cloud needs a non-empty results array, and Data Center needs a
     * non-zero size restricted to the page type.
     */
    protected boolean remotePageExists(String title) {
        if (credentials.isCloudConfluenceEnvironment()) {
            JsonNode response = apiAction.httpGetPetition(ConfluenceCloudRestApi.PAGE_CONTENT_EXIST, true, false,String.valueOf(credentials.getRemoteSpaceId()),
                    title);
            return response != null && !response.isNull() && response.has(RESULTS) && !response.get(RESULTS).isNull() && response.get(RESULTS).isArray() && !response.get(RESULTS).isEmpty();
        } else {
            JsonNode response = apiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_EXIST, true, false,credentials.getRemoteSpaceKey(),
                    title, ConfluenceContentType.PAGE.getContentTypeName());
            return response != null && !response.isNull() && response.has("size") && !response.get("size").isNull() && response.get("size").longValue() != 0;
        }
    }

    /**
     * Takes the parent of a changed page and reorders that parent's published children under its
     * remote id; nothing happens if the parent has no remote copy.
     */
    protected void reorderParentPagesAfterPageUpdate(Page page) {
        List<Page> remotePublishedChildren = getRemotePublishedChildren(page);
        long parentId = getRemotePageId(page.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName());
        if (parentId == 0) return;
        reorderPagesInRemote(page, remotePublishedChildren, String.valueOf(parentId));
    }

    /**
     * Returns nothing; each step's returned remote id becomes the anchor for the next child.
     */
    protected void reorderPagesInRemote(Page page, List<Page> remotePublishedChildList, String parentId) {
        String lastSortedPageId = null;
        List<Page> sortedPublishedPages = getSortedPublishedPages(page, remotePublishedChildList);
        for (Page child : sortedPublishedPages) {
            // the first child is appended to the parent, each following one goes below the previous
            lastSortedPageId = (lastSortedPageId == null) ?
                    appendPage(child, parentId) :
                    putPageBelow(child, lastSortedPageId);
        }
    }

    /**
     * Moves the page under the parent only when its remote position differs from its local index.
     * For example, remote position "2" against local index 0 triggers an append, and an
     * unpositioned page ("-1") always does. A null position, which Cloud reports when the position
     * is null, skips the move.
     */
    private String appendPage(Page page, String parentId) {
        String lastSortedPageId = String.valueOf(getRemotePageId(page.getTitle(),
                ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName()));
        String positionInRemote = getRemotePosition(page, lastSortedPageId, true, false);

        if (positionInRemote != null && Integer.parseInt(positionInRemote) != page.getParent().getSortedChildren().indexOf(page)) {
            moveRemotePage(lastSortedPageId, parentId, POSITION_APPEND);
        }

        return lastSortedPageId;
    }

    /**
     * Moves the page right below the previous sibling when its remote position differs from its
     * local index, or when its remote parent title differs from the local parent.
     */
    private String putPageBelow(Page page, String lastSortedPageId) {
        String pageToMoveId = String.valueOf(getRemotePageId(page.getTitle(),
                ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName()));
        String positionInRemote = getRemotePosition(page, pageToMoveId, false, true);
        // Reading the manifest also queues the label, attachment and ancestor operations, which
        // costs extra remote requests for each child.
        RemotePageManifest manifest = getRemoteContentManifest(page);
        if (manifest != null && positionInRemote != null) {
            if(Integer.parseInt(positionInRemote) != page.getParent().getSortedChildren().indexOf(page) ||
                (manifest.getParentTitle() != null && !manifest.getParentTitle().equals(page.getParent().getTitle())))
            moveRemotePage(pageToMoveId, lastSortedPageId, POSITION_BELOW);
        }

        return pageToMoveId;
    }

    /**
     * Always sends a form body to the Data Center move endpoint, whatever the environment;
     * failures are only logged, so reordering carries on.
     */
    protected void moveRemotePage(String pageToMoveId, String parentId, String position) {
        JsonNode response = apiAction.httpPostPetition(
                movePageRequestBody(pageToMoveId, parentId, position),
                ConfluenceDCRestApi.MOVE_PAGE, true, true);

        if (response == null) {
            log.error("There has been an error moving the page " + pageToMoveId);
        }
    }

    /**
     * Keeps local sort order and drops children absent from the published list; matching relies on
     * Page.equals through contains.
     */
    private List<Page> getSortedPublishedPages(Page page, List<Page> remotePublishedChildList) {
        List<Page> sortedPublishedPages;
        sortedPublishedPages = page.getSortedChildren();
        for (Page child : (page.getSortedChildren())) {
            if (!remotePublishedChildList.contains(child)) {
                sortedPublishedPages.remove(child);
            }
        }
        return sortedPublishedPages;
    }

    @Override
    public RemotePageManifest getRemoteContentManifest(AbstractPage abstractPage, RemotePageManifest previousManifest) {
        RemotePageManifest remotePageManifest = null;
        if (previousManifest != null) {
            String type = ConfluenceContentType.getTypeFromAbstractPage(abstractPage).getContentTypeName();
            remotePageManifest = getRemoteContentManifest(previousManifest.getPageId(), type);
            if (remotePageManifest == null || !remotePageManifest.getTitle().equals(previousManifest.getTitle())) {
                long remotePageId = getRemotePageId(previousManifest.getTitle(), type);
                if (remotePageId != 0) {
                    remotePageManifest = getRemoteContentManifest(String.valueOf(remotePageId), type);
                }
            }
        }
        if (remotePageManifest == null) {
            remotePageManifest = getRemoteContentManifest(abstractPage);
        }
        return remotePageManifest;
    }

    private RemotePageManifest getRemoteContentManifest(AbstractPage absPage) {
        log.debug("Getting content from '" + absPage.getTitle() + "'(" + absPage.getSpaceKey() + ")");
        String type = ConfluenceContentType.getTypeFromAbstractPage(absPage).getContentTypeName();
        // An unmatched title gives id "0", whose lookup is expected to yield no id, so the result
        // is null.
        return getRemoteContentManifest(String.valueOf(getRemotePageId(absPage.getTitle(),
                type)), type);
    }

    protected RemotePageManifest getRemoteContentManifest(String pageId, String type) {
        if (log.isDebugEnabled())
            log.debug("Getting content from {} - type {} - isCloud {}", pageId, type, credentials.isCloudConfluenceEnvironment());
        JsonNode response = getRemoteContentResponse(pageId,type);
        // Both a failed request and a response without an id mean the content is not found.
        if (response == null || !response.has("id")) return null;
        RemotePageManifest manifest = restModelComponent.generatePageOrBlogManifest(response, credentials);

        // The executor runs each operation as it is added: labels, attachments and, for pages
        // only, the parent are read into the manifest.
        remoteManifestOperationExecutor.addOperation(new LabelManifestOperation(apiAction,manifest,credentials,type));
        remoteManifestOperationExecutor.addOperation(new AttachmentManifestOperation(apiAction,manifest,credentials,type));
        if(ConfluenceContentType.isPage(type))
            remoteManifestOperationExecutor.addOperation(new AncestorManifestOperation(apiAction,manifest,credentials));
        return manifest;
    }

    /**
     * Returns the remote position as text. In append mode "none" becomes "-1", and in below mode
     * "none" becomes "0"; with neither flag it returns null. Cloud reads a top-level position,
     * which may be JSON null and then gives null; Data Center reads extensions.position.
     */
    protected String getRemotePosition(Page page, String lastSortedPageId, boolean appendPage, boolean putPageBelow) {
        JsonNode response = getRemoteContentResponse(lastSortedPageId, ConfluenceContentType.PAGE.getContentTypeName());
        String positionInRemote;
        if (credentials.isCloudConfluenceEnvironment()) {
            if (response.get(POSITION).isNull())
                return null;
            positionInRemote = response.get(POSITION).asText();
        } else {
            positionInRemote = response.get("extensions").get(POSITION).asText();
        }
        if (appendPage) {
            return (!positionInRemote.equals("none") && page.getAncestors() != null) ? positionInRemote : "-1";
        }

        if (putPageBelow) {
            return positionInRemote.equals("none") ? "0" : positionInRemote;
        }
        return null;
    }

    /**
     * Data Center uses one content-info endpoint for any type; Cloud needs the page or blog post
     * endpoint according to the type.
     */
    private JsonNode getRemoteContentResponse(String pageId, String type){
        ConfluenceRestAPI apiUrlOperation=ConfluenceDCRestApi.CONTENT_INFO;
        if (credentials.isCloudConfluenceEnvironment()){
            apiUrlOperation=ConfluenceContentType.isPage(type)?ConfluenceCloudRestApi.GET_PAGE:ConfluenceCloudRestApi.GET_BLOGPOST;
        }
        return apiAction.httpGetPetition(
                apiUrlOperation, true, false,pageId
        );
    }

    /**
     * Takes the id of the first result and starts the remote version at 1. The file size goes
     * through a String and Integer.parseInt, so a size beyond int range throws
     * NumberFormatException.
     */
    protected RemoteAttachmentManifest createRemoteAttachmentManifest(Attachment attachment, JsonNode remoteAttachment) {
        String id = remoteAttachment.get(RESULTS).get(0).get("id").asText();
        String fileName = attachment.getFileName();
        String fileSize = String.valueOf(attachment.getFileSize());
        RemoteAttachmentManifest remoteAttachmentManifest = new RemoteAttachmentManifest(id, fileName, 1,
                Integer.parseInt(fileSize),
                attachment.getCreationDate(),
                attachment.getVersionComment(),
                attachment.getLabels());
        remoteAttachmentManifest.setLocalId(String.valueOf(attachment.getId()));
        return remoteAttachmentManifest;
    }

    /**
     * Returned as a builder rather than a built entity, with a single binary part named "file"
     * that carries the local file name.
     */
    protected MultipartEntityBuilder generateAttachmentForUpload(Attachment attachment, byte[] data) {
        //Prepare multipart request
        MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
        // This attaches the file to the POST:
        multiPartEntityBuilder.addBinaryBody("file", data, ContentType.DEFAULT_BINARY, attachment.getFileName());
        return multiPartEntityBuilder;
    }

    /**
     * With "append" the target is the new parent's id; with "below" it is the sibling the page
     * goes after.
     */
    protected List<NameValuePair> movePageRequestBody(String pageId, String targetId, String position) {
        List<NameValuePair> form = new ArrayList<>();

        form.add(new BasicNameValuePair("pageId", pageId));
        form.add(new BasicNameValuePair("targetId", targetId));
        form.add(new BasicNameValuePair(POSITION, position));

        return form;
    }

    @Override
    public RemotePageManifest updateRemote(AbstractPage absPage, RemotePageManifest manifest) throws RemotePublishingException {
        if (log.isDebugEnabled()) {
            log.debug("Updating: " + absPage);
            log.debug("Current Publishing Info: " + manifest);
        }
        if (absPage instanceof Page) {
            RemotePageManifest updatedManifest = updateRemotePage((Page) absPage, manifest);
            if (updatedManifest != null) {
                return updatedManifest;
            }
            throw new RemotePublishingException("update remote page failed");
        } else if (absPage instanceof BlogPost) {
            RemotePageManifest updatedManifest = updateRemoteBlogPost((BlogPost) absPage, manifest);
            if (updatedManifest != null) {
                return updatedManifest;
            }
            throw new RemotePublishingException("update remote blogpost failed");
        }
        return null;
    }

    /**
     * Returns the remote parent id as text: "0" for a root page, the stored parent id when the
     * parent title is unchanged, or a fresh lookup when it changed. For example, a page moved from
     * "Guides" to "Reference" gets the remote id of "Reference", or "0" if that title is not
     * found.
     */
    protected String getRemoteParent(Page page, RemotePageManifest manifest) {
        if(Objects.isNull(page.getParent())){
            // without a parent the page is published as a root page
            return "0";
        }

        if (!page.getParent().getTitle().equals(manifest.getParentTitle()))
        {
            // The lookup uses the child page's content type, not the parent's.
            long parentId = getRemotePageId(page.getParent().getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName());
            if (parentId != 0) {
                return String.valueOf(parentId);
            }
            return "0";
        }
        else
            return manifest.getParentId();
    }


    protected RemotePageManifest updateRemotePage(Page page, RemotePageManifest manifest) {
        String remotePageId = manifest.getPageId();

        String remoteParentPageId = getRemoteParent(page, manifest);
        // Stored before the update because updateRemoteContent reads the parent id from the
        // manifest.
        manifest.setParentId(remoteParentPageId);
        // The manifest's existing remote id is used, not a new title lookup.
        JsonNode response = updateRemoteContent(page, remotePageId, manifest);
        if (response == null || !response.has("id")) {
            return null;
        }
        updateLabels(remotePageId, page.getLabels(), manifest.getLabels());
        List<Page> remotePublishedChildList = getRemotePublishedChildren(page);
        if (!remotePublishedChildList.isEmpty()) {
            reorderPagesInRemote(page, remotePublishedChildList, remotePageId);
        }

        if(page.getParent()!=null)
            reorderParentPagesAfterPageUpdate(page.getParent());

        return restModelComponent.updateRemotePageManifest(page, manifest);
    }

    /**
     * Unlike pages, only a null response counts as failure; there is no parent handling or
     * reordering.
     */
    protected RemotePageManifest updateRemoteBlogPost(BlogPost blog, RemotePageManifest manifest) {
        String remotePageId = manifest.getPageId();
        JsonNode response = updateRemoteContent(blog, remotePageId, manifest);
        if (response == null) {
            return null;
        }
        updateLabels(remotePageId, blog.getLabels(), manifest.getLabels());
        return restModelComponent.updateRemoteBlogManifest(blog, manifest);
    }

    private JsonNode updateRemoteContent(
            AbstractPage pageOrBlog,
            String remotePageId,
            RemotePageManifest manifest
    ) {
        // Data Center uses one update endpoint for pages and blog posts; Cloud picks a typed
        // endpoint below.
        ConfluenceRestAPI type = ConfluenceDCRestApi.UPDATE_CONTENT;
        boolean isPage=ConfluenceContentType.isPage(pageOrBlog.getType());

        // The parent id is only sent for pages; blog posts get null.
        StringEntity stringEntity = new StringEntity(
                restModelComponent.generateUpdateObject(
                        credentials,
                        manifest.getVersion(),
                        pageOrBlog.getTitle(),
                        pageOrBlog.getBodyAsString(),
                        isPage?"page":"blogpost",
                        isPage? manifest.getParentId():null,
                        pageOrBlog.getContentStatus(),
                        remotePageId,
                        manifest.getSpaceId()
                ).toString(), ContentType.APPLICATION_JSON);
        if (credentials.isCloudConfluenceEnvironment()){
            type = isPage? ConfluenceCloudRestApi.UPDATE_PAGE:ConfluenceCloudRestApi.UPDATE_BLOGPOST;
        }
        return apiAction.httpPutPetition(
                stringEntity,
                type,
                        remotePageId
        );
    }

    /**
     * Adds local labels missing remotely and removes remote non-personal labels missing locally.
     * For example, draft [a, b] against published [b, c] adds a and removes c.
     */
    protected void updateLabels(String pageId, List<Label> draftLabels, List<Label> publishedLabels) {
        log.debug("Updating labels of '" + pageId);

        if (draftLabels != null && !draftLabels.isEmpty()) {
            addRemoteLabels(pageId, getLabelsToAddList(draftLabels, publishedLabels));
        }
        if (publishedLabels != null && !publishedLabels.isEmpty()) {
            removeRemoteLabels(pageId, getLabelsToRemoveList(draftLabels, publishedLabels));
        }
    }

    /**
     * Sends one delete per label; the first failure throws, and labels removed before it stay
     * removed.
     */
    private void removeRemoteLabels(String remoteContentId, List<Label> labelsToRemove) throws RemotePublishingException {
        log.debug("Removing labels of '" + remoteContentId);
        if (labelsToRemove.isEmpty()) return;
        for (Label label : labelsToRemove) {
            JsonNode response = apiAction.httpDeletePetition(
                    ConfluenceDCRestApi.REMOVE_LABEL, false, remoteContentId, label.getName()
            );

            if (response == null) {
                throw new RemotePublishingException("remove labels failed");
            }
        }
    }
    /**
     * Membership uses Label.equals through contains.
     */
    private List<Label> getLabelsToAddList(List<Label> draftLabels, List<Label> publishedLabels) {
        List<Label> labelsToAdd = new ArrayList<>();
        for (Label label : draftLabels) {
            if (!publishedLabels.contains(label)) {
                labelsToAdd.add(label);
            }
        }
        return labelsToAdd;
    }

    /**
     * Personal labels are never scheduled for removal.
     */
    private List<Label> getLabelsToRemoveList(List<Label> draftLabels, List<Label> publishedLabels) {
        List<Label> labelsToRemove = new ArrayList<>();
        for (Label label : restModelComponent.filterPersonalLabels(publishedLabels))
            if (!draftLabels.contains(label)) {
                labelsToRemove.add(label);
            }

        return labelsToRemove;
    }

    @Override
    public void updateAttachment(String pageId, Attachment attachment, RemoteAttachmentManifest attachmentManifest, byte[] data) {
        log.debug("Updating attachment " + attachment.getFileName() + " to page with id " + pageId);

        // Re-uploads when version or size differ. For example, local version 3 against manifest
        // version 2 uploads and then records version 4 on the manifest.
        if (attachment.getVersion() != attachmentManifest.getVersion() || attachment.getFileSize() != attachmentManifest.getSize()) {
            JsonNode response = attachmentDataUpdate(attachment, data, pageId, attachmentManifest);

            if (response == null) {
                throw new RemotePublishingException("update attachment data failed");
            }

            // The data step runs first, so the properties update below sends this new version.
            attachmentManifest.setVersion(attachment.getVersion() + 1);
            attachmentManifest.setSize(attachment.getFileSize());
        }

        // Also catches a comment cleared locally while the manifest still holds one.
        if (!attachment.getFileName().equals(attachmentManifest.getFilename())
                || (attachment.getVersionComment()!=null && !attachment.getVersionComment().equals(attachmentManifest.getComment())|| attachment.getVersionComment() == null && attachmentManifest.getComment() != null)
        ) {
            JsonNode response = attachmentFileNameAndCommentUpdate(pageId, attachment, attachmentManifest);

            if (response == null) {
                throw new RemotePublishingException("update attachment properties failed");
            }

            attachmentManifest.setComment(attachment.getVersionComment());
            attachmentManifest.setFilename(attachment.getFileName());
        }

        // Labels are diffed against the attachment's remote id, not the page id.
        if (!attachment.getLabels().equals(attachmentManifest.getLabels())) {
            updateLabels(attachmentManifest.getId(), attachment.getLabels(), attachmentManifest.getLabels());
            attachmentManifest.setLabels(attachment.getLabels());
        }
        // A local id of 0 leaves the stored local id as it is.
        if(attachment.getId()!=0){
            attachmentManifest.setLocalId(String.valueOf(attachment.getId()));
        }
    }

    private JsonNode attachmentDataUpdate(Attachment attachment, byte[] data, String pageId, RemoteAttachmentManifest attachmentManifest) {
        // Sends a multipart upload to the Data Center data endpoint; the attachment, page id and
        // remote attachment id are passed to apiAction.
        return apiAction.httpPostPetition(
                generateAttachmentDataUpdateForUpload(attachment, data),
                ConfluenceDCRestApi.UPDATE_ATTACHMENT_DATA, true, true,
                attachment, pageId, attachmentManifest.getId()
        );
    }

    private JsonNode attachmentFileNameAndCommentUpdate(String pageId, Attachment attachment, RemoteAttachmentManifest attachmentManifest) {
        StringEntity stringEntity = new StringEntity(
                generateUpdatesForAttachment(
                        attachment,
                        String.valueOf(attachmentManifest.getVersion()),
                        String.valueOf(attachmentManifest.getId())).toString(), ContentType.APPLICATION_JSON);
        // The version sent is whatever the manifest holds when this is called.
        return apiAction.httpPutPetition(
                stringEntity,
                ConfluenceDCRestApi.UPDATE_ATTACHMENT_PROPERTIES, pageId,
                String.valueOf(attachmentManifest.getId())
        );
    }

    /*
     * Builds the JSON payload used to create a blog post in the remote space
     */
    protected String generateBlogForCreation(String blogTitle, String pageContent) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode newBlog = mapper.createObjectNode();

        newBlog.put("type", "blogpost");
        newBlog.put("title", blogTitle);

        // The blog post is addressed by remote space key, which Data Center content creation
        // expects.
        ObjectNode spaceObj = mapper.createObjectNode();
        spaceObj.put("key", credentials.getRemoteSpaceKey());
        newBlog.put("space", spaceObj);

        ObjectNode storageObj = mapper.createObjectNode();
        // The body is sent in storage representation, unconverted.
        storageObj.put("value", pageContent);
        storageObj.put("representation", "storage");

        ObjectNode bodyObj = mapper.createObjectNode();
        bodyObj.put("storage", storageObj);
        newBlog.put("body", bodyObj);

        return newBlog.toString();
    }

    /*
     * Prepares a given attachment for upload, by creating a multipart entity builder ready to be used in the upload
     */
    protected MultipartEntityBuilder generateAttachmentDataUpdateForUpload(Attachment attachment, byte[] data) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        // This attaches the file to the POST:
        multipartEntityBuilder.addBinaryBody("file", data, ContentType.DEFAULT_BINARY, attachment.getFileName());
        return multipartEntityBuilder;
    }

    /**
     * Carries the version number as a JSON string; a null version comment becomes JSON null
     * through ObjectNode.put.
     */
    protected JsonNode generateUpdatesForAttachment(Attachment attachment, String remoteVersion, String remoteId) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode updatedAttachment = mapper.createObjectNode();

        updatedAttachment.put("id", remoteId);
        updatedAttachment.put("title", attachment.getFileName());

        ObjectNode version = mapper.createObjectNode();
        version.put("number", remoteVersion);
        updatedAttachment.put("version", version);

        ObjectNode metadata = mapper.createObjectNode();
        metadata.put("comment", attachment.getVersionComment());
        updatedAttachment.put("metadata", metadata);

        return updatedAttachment;
    }

    @Override
    public RemoteAttachmentManifest addAttachment(String pageId, Attachment attachment, byte[] data) {
        log.debug("Adding attachment " + attachment.getFileName() + " to page with id " + pageId);

        MultipartEntityBuilder multipartEntityBuilder = generateAttachmentForUpload(attachment, data);
        JsonNode response = createAttachment(multipartEntityBuilder, pageId, attachment);

        if (response != null && !response.has("statusCode")) {
            RemoteAttachmentManifest attachmentManifest = createRemoteAttachmentManifest(attachment, response);
            attachmentFileNameAndCommentUpdate(pageId, attachment, attachmentManifest);
            addRemoteLabels(attachmentManifest.getId(), attachment.getLabels());
            return attachmentManifest;
        }

        // Without a remote message, the size limit is suggested as the likely cause.
        String message = "Check attachment size limit in Confluence's remote instance.";
        if (response != null && response.has("message")) {
            message = response.get("message").asText();
        }

        throw new RemotePublishingException("Adding attachment failed: " + attachment.getFileName() +
                " (" + attachment.getFileSize() + " bytes). " + message);
    }

    private JsonNode createAttachment(MultipartEntityBuilder multipartEntityBuilder, String pageId, Attachment attachment) {
        return apiAction.httpPostPetition(
                multipartEntityBuilder,
                ConfluenceDCRestApi.CREATE_ATTACHMENT,true, true,
                attachment, pageId
        );
    }

    @Override
    public void deleteAttachment(String attachmentId) {
        log.debug("Deleting attachment {} - env {} ",attachmentId,credentials.getConfluenceEnvironment());

        JsonNode response = apiAction.httpDeletePetition(
                credentials.isCloudConfluenceEnvironment()? ConfluenceCloudRestApi.DELETE_ATTACHMENT:ConfluenceDCRestApi.DELETE_CONTENT,false, attachmentId
        );
        if (response == null) {
            throw new RemotePublishingException("delete attachment failed");
        }
    }

    /**
     * Label namespace prefix and name, in the form the add-label request takes.
     */
    protected JsonNode generateLabelToAdd(Label label) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode labelJson = mapper.createObjectNode();

        labelJson.put("prefix", label.getNamespace().getPrefix());
        labelJson.put("name", label.getName());

        return labelJson;
    }
}
