/*
 * Publishes local Confluence pages, blog posts, attachments and labels to a remote Confluence
 * instance over REST. On each call it picks between cloud and data-center endpoints and payload
 * builders by reading the stored credentials. Callers must set credentials first: most methods
 * read the credentials field, and setCredentials also hands them to the request helper. Page
 * create and update send the body, then sync labels, reparent already-published children and
 * reorder siblings with move requests. Remote ids are found by title through existence queries,
 * which return 0 when nothing matches; failures either throw RemotePublishingException or are only
 * logged, depending on the step.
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
import com.brineren.confluence.remotepublishing.credentials.Credentials;
import com.brineren.confluence.remotepublishing.model.RemoteAttachmentManifest;
import com.brineren.confluence.remotepublishing.model.RemotePageManifest;
import com.brineren.confluence.remotepublishing.utils.contracts.ApiAction;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceCloudRestApi;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceContentType;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceDCRestApi;
import com.brineren.confluence.remotepublishing.utils.enums.ConfluenceRestAPI;
import com.brineren.confluence.remotepublishing.utils.factory.ApiActionFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

/**
 * An instance holds one mutable credentials value, so it serves one remote target at a time, and
 * calling setCredentials again redirects every later request.
 */
public class DefaultConfluenceRestRemotePublisher implements ConfluenceRestRemotePublisher {
    private static final Logger log = LoggerFactory.getLogger(DefaultConfluenceRestRemotePublisher.class);
    private static final String POSITION = "position";
    private static final String RESULTS = "results";
    /**
     * Obtained once from the factory in the constructor; every HTTP request in this class goes
     * through this helper.
     */
    private final ApiAction restApiAction;
    private final RemotePublishingConfigurationManager remotePublishingConfigurationManager;
    /**
     * Receives label, attachment and ancestor operations for each manifest built in
     * getRemoteContentManifest(String, String).
     */
    private final RemoteManifestOperationExecutor remoteManifestOperationExecutor;
    private final RestModelComponent restModelComponent;
    /**
     * Null until setCredentials runs; nearly every method dereferences it to choose cloud or
     * data-center behaviour.
     */
    private Credentials credentials;

    public DefaultConfluenceRestRemotePublisher(final ApiActionFactory apiActionFactory,
                                                final RemotePublishingConfigurationManager remotePublishingConfigurationManager) {
        this.restApiAction = apiActionFactory.getApiAction();
        this.remotePublishingConfigurationManager = remotePublishingConfigurationManager;
        this.remoteManifestOperationExecutor = new RemoteManifestOperationExecutor();
        this.restModelComponent = new RestModelComponent();
    }

    @Override
    public void setCredentials(final Credentials credentials) {
        this.credentials = credentials;
        // The same credentials are pushed into the request helper so that the requests it sends
        // match the environment the branches here read from the field.
        restApiAction.setRemoteCredentials(credentials);
    }

    @Override
    public void setCredentials(final RemotePublishingConfiguration configuration, final String spaceKey) {
        setCredentials(configuration.getCredentials());

        // When the credentials still lack a remote space id, it is resolved from the remote space
        // key (cloud lookups in this class query by space id). The updated credentials are then
        // written back into the configuration stored under the local space key.
        if (credentials.needsRemoteSpaceId()) {
            credentials.setRemoteSpaceId(getSpaceIdBySpaceKey(credentials.getRemoteSpaceKey()));
            remotePublishingConfigurationManager.putSpaceConfiguration(spaceKey, new RemotePublishingConfiguration(configuration.getName(), credentials));
        }
    }

    @Override
    public RemotePageManifest createRemote(final AbstractPage absPage) {
        RemotePageManifest manifest = null;
        log.debug("Adding '" + absPage.getTitle() + "'(" + absPage.getSpaceKey() + ")");

        // Only Page and BlogPost are handled; any other subtype leaves manifest null and ends in
        // the exception below, whose message says blogpost even when a page create failed.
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

    private RemotePageManifest createRemotePage(final Page page) {
        // 0 stands for no parent and is passed to the payload builders as such.
        long remoteParentPageId = 0;

        // The last ancestor is the direct parent. It is looked up on the remote by title, so a
        // parent missing there yields 0 and the page is created at top level.
        if (!page.getAncestors().isEmpty()) {
            Page parent = page.getAncestors().get(page.getAncestors().size() - 1);
            remoteParentPageId = getRemotePageId(parent.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName());
        }

        // Cloud builds a v2 payload from the whole page; data center builds it from title, body
        // and parent id.
        StringEntity stringEntity = new StringEntity(credentials.isCloudConfluenceEnvironment()
            ? restModelComponent.generateCreatePageV2Payload(page, remoteParentPageId, credentials)
            : restModelComponent.generatePageForCreation(page.getTitle(), page.getBodyAsString(), remoteParentPageId, credentials),
            ContentType.APPLICATION_JSON);
        JsonObject response = restApiAction.httpPostPetition(stringEntity,
            credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.CREATE_PAGE : ConfluenceDCRestApi.CREATE_CONTENT,
            true, false);

        // Only a response carrying an "id" counts as success; otherwise null is returned and
        // createRemote throws.
        if (response != null && response.has("id")) {
            if (!page.getLabels().isEmpty()) {
                addRemoteLabels(response.get("id").getAsString(), page.getLabels());
            }
            // Children found on the remote by title were published before this page existed
            // remotely. They are moved under the new page id and then reordered to match the local
            // sort order.
            List<Page> remotePublishedChildList = getRemotePublishedChildren(page);
            if (!remotePublishedChildList.isEmpty()) {
                changeParentForPublishedChildren(remotePublishedChildList, response.get("id").getAsLong());
                reorderPagesInRemote(page, remotePublishedChildList, response.get("id").getAsString());
            }
            // The new page's siblings are reordered too, because inserting it can shift their
            // remote positions.
            if (page.getParent() != null) {
                reorderParentPagesAfterPageUpdate(page.getParent());
            }
            return restModelComponent.createRemotePageManifest(page, response, credentials);
        }
        return null;
    }

    /**
     * Chains moves in local order: the first published child is appended under the parent, and
     * each later one is moved below the previously placed one. Example: children A, B, C give
     * append A, then B below A, then C below B.
     */
    private void reorderPagesInRemote(final Page page, final List<Page> remotePublishedChildList, final String parentId) {
        String lastSortedPageId = null;
        List<Page> sortedPublishedPages = getSortedPublishedPages(page, remotePublishedChildList);

        for (Page child : sortedPublishedPages) {
            lastSortedPageId = lastSortedPageId == null ?
                appendPage(child, parentId) : putPageBelow(child, lastSortedPageId);
        }
    }

    private List<Page> getSortedPublishedPages(final Page page, final List<Page> remotePublishedChildList) {
        // Keeps the local sort order while dropping children that were not found on the remote.
        List<Page> sortedPublishedPages = page.getSortedChildren();
        for (Page child : page.getSortedChildren()) {
            if (!remotePublishedChildList.contains(child)) {
                sortedPublishedPages.remove(child);
            }
        }
        return sortedPublishedPages;
    }

    private String appendPage(final Page page, final String parentId) {
        // Remote id is looked up by title and becomes "0" when not found; the string is also
        // returned as the anchor for the next sibling.
        String lastSortedPageId = String.valueOf(getRemotePageId(page.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName()));
        String positionInRemote = getRemotePosition(page, lastSortedPageId, true, false);

        // A move is requested only when the remote position differs from the page's index among
        // its parent's sorted children. Example: remote "2" against local index 0 triggers an
        // append; "none" is mapped to -1 by getRemotePosition, so such a page is moved unless its
        // local index is also -1.
        if (positionInRemote != null &&
            Integer.parseInt(positionInRemote) != page.getParent().getSortedChildren().indexOf(page)) {

            // The data-center move endpoint is used in both environments; with position "append"
            // the target is the parent id.
            JsonObject response = restApiAction.httpPostPetition(movePageRequestBody(lastSortedPageId, parentId, "append"),
                ConfluenceDCRestApi.MOVE_PAGE, true, true);

            // A failed move is only logged, and the id is still returned so the ordering chain
            // continues.
            if (response == null) {
                log.error("There has been an error moving the page " + lastSortedPageId);
            }
        }
        return lastSortedPageId;
    }

    private String putPageBelow(final Page page, final String lastSortedPageId) {
        String pageToMoveId = String.valueOf(getRemotePageId(page.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName()));
        String positionInRemote = getRemotePosition(page, pageToMoveId, false, true);
        // Fetching the manifest also queues label, attachment and ancestor operations in the
        // executor as a side effect.
        RemotePageManifest manifest = getRemoteContentManifest(page);
        // Moves when the manifest exists and either the position differs from the local index or
        // the remote parent title no longer matches the local parent. Here "none" becomes "0", so
        // an unpositioned page at local index 0 moves only when its parent changed.
        if (manifest != null &&
            (positionInRemote != null &&
                (Integer.parseInt(positionInRemote) != page.getParent().getSortedChildren().indexOf(page) ||
                    manifest.getParentTitle() != null && !manifest.getParentTitle().equals(page.getParent().getTitle()))
            )) {
            JsonObject response = restApiAction.httpPostPetition(movePageRequestBody(pageToMoveId, lastSortedPageId, "below"),
                ConfluenceDCRestApi.MOVE_PAGE, true, true);

            if (response == null) {
                log.error("There has been an error moving the page " + pageToMoveId);
            }
        }
        // This id becomes the anchor that the next sibling is placed below.
        return pageToMoveId;
    }

    /**
     * Reads the position from the top-level "position" field on cloud or from
     * "extensions.position" on data center. The two flags choose how "none" is mapped; with both
     * false the result is null, which callers treat as no move.
     */
    private String getRemotePosition(final Page page, final String lastSortedPageId, final boolean appendPage, final boolean putPageBelow) {
        final String positionInRemote;
        if (credentials.isCloudConfluenceEnvironment()) {
            final JsonObject response = restApiAction.httpGetPetition(ConfluenceCloudRestApi.GET_PAGE, true, false, lastSortedPageId);
            positionInRemote = response.get(POSITION).getAsString();
        } else {
            final JsonObject response = restApiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_INFO, true, false, lastSortedPageId);
            positionInRemote = response.get("extensions").getAsJsonObject().get(POSITION).getAsString();
        }

        if (appendPage) {
            // For append, "none" or a null ancestor list maps to "-1".
            return !positionInRemote.equals("none") && page.getAncestors() != null ? positionInRemote : "-1";
        } else if (putPageBelow) {
            // For below, "none" maps to "0".
            return positionInRemote.equals("none") ? "0" : positionInRemote;
        }

        return null;
    }

    private RemotePageManifest createRemoteBlogPost(final BlogPost blog) {
        String bodyContent = blog.getBodyAsString();

        // Data center uses the local JSON builder below, which takes only title, body and space
        // key; cloud uses the v2 payload builder.
        StringEntity stringEntity = new StringEntity(credentials.isCloudConfluenceEnvironment()
            ? restModelComponent.generateCreateBlogPostV2Payload(blog, credentials)
            : generateBlogForCreation(blog.getTitle(), bodyContent),
            ContentType.APPLICATION_JSON);
        JsonObject response = restApiAction.httpPostPetition(stringEntity,
            credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.CREATE_BLOG_POST : ConfluenceDCRestApi.CREATE_CONTENT,
            true, false);
        // Label failures are caught and logged, so a blog post that was created is still reported
        // as created.
        if (!blog.getLabels().isEmpty() && response != null && response.has("id")) {
            try {
                addRemoteLabels(response.get("id").getAsString(), blog.getLabels());
            } catch (RemotePublishingException e) {
                log.error(e.getMessage(), e.getCause());
            }
        }

        RemotePageManifest manifest = restModelComponent.createRemoteBlogManifest(response, credentials);
        // The manifest's labels come from the local labels with personal ones filtered out, not
        // from the remote response.
        manifest.setLabels(restModelComponent.filterPersonalLabels(blog.getLabels()));
        return manifest;
    }

    @Override
    public RemotePageManifest updateRemote(final AbstractPage absPage, final RemotePageManifest manifest)
        throws RemotePublishingException {
        RemotePageManifest updatedManifest;

        if (log.isDebugEnabled()) {
            log.debug("Updating: " + absPage);
            log.debug("Current Publishing Info: " + manifest);
        }

        // Unlike createRemote, an unsupported subtype returns null here instead of throwing.
        if (absPage instanceof Page) {
            updatedManifest = updateRemotePage((Page) absPage, manifest);
            if (updatedManifest == null) {
                throw new RemotePublishingException("update remote page failed");
            }
            return updatedManifest;
        } else if (absPage instanceof BlogPost) {
            updatedManifest = updateRemoteBlogPost((BlogPost) absPage, manifest);
            if (updatedManifest == null) {
                throw new RemotePublishingException("update remote blogpost failed");
            }
            return updatedManifest;
        }
        return null;
    }

    private RemotePageManifest updateRemotePage(final Page page, final RemotePageManifest manifest) {
        String remotePageId = manifest.getPageId();
        // The parent is resolved before the body is built and is stored in the manifest, so the
        // returned manifest carries the parent that was actually sent.
        String remoteParentPageId = getRemoteParent(page, manifest);
        manifest.setParentId(remoteParentPageId);
        StringEntity stringEntity = new StringEntity(restModelComponent.generateUpdateObject(credentials, manifest.getVersion(),
            page.getTitle(), page.getBodyAsString(), "page", remoteParentPageId, page.getContentStatus(), remotePageId, manifest.getSpaceId()).toString(), ContentType.APPLICATION_JSON);
        final JsonObject response = restApiAction.httpPutPetition(stringEntity,
            credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.UPDATE_PAGE : ConfluenceDCRestApi.UPDATE_CONTENT, remotePageId);

        // On success, labels are diffed against the manifest and children are reordered. Children
        // are not reparented on update, unlike on create.
        if (response != null && response.has("id")) {
            updateLabels(manifest.getPageId(), page.getLabels(), manifest.getLabels());
            List<Page> remotePublishedChildList = getRemotePublishedChildren(page);
            if (!remotePublishedChildList.isEmpty()) {
                reorderPagesInRemote(page, remotePublishedChildList, manifest.getPageId());
            }
            if (page.getParent() != null) {
                reorderParentPagesAfterPageUpdate(page.getParent());
            }
            return restModelComponent.updateRemotePageManifest(page, manifest);
        }
        return null;
    }

    /**
     * Returns "0" when there is no local parent, or when the parent title changed and no remote
     * page has the new title; otherwise it keeps the manifest's parent id. Example: manifest
     * parent "Docs" with local parent renamed "Guides" looks up "Guides", and a result of 0 gives
     * "0".
     */
    private String getRemoteParent(Page page, RemotePageManifest manifest) {
        if (Objects.isNull(page.getParent())) return "0";
        if (!page.getParent().getTitle().equals(manifest.getParentTitle())) {
            long parentId = getRemotePageId(page.getParent().getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName());
            if (parentId != 0) return String.valueOf(parentId);
            else return "0";
        } else
            return manifest.getParentId();
    }

    /**
     * Reorders the remote children of the given page; nothing happens when that page is not found
     * remotely by title.
     */
    private void reorderParentPagesAfterPageUpdate(final Page page) {
        final List<Page> remotePublishedChildren = getRemotePublishedChildren(page);
        long parentId = getRemotePageId(page.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(page).getContentTypeName());
        if (parentId != 0) {
            reorderPagesInRemote(page, remotePublishedChildren, String.valueOf(parentId));
        }
    }

    private RemotePageManifest updateRemoteBlogPost(final BlogPost blog, final RemotePageManifest manifest) {
        String remotePageId = manifest.getPageId();
        String bodyContent = blog.getBodyAsString();

        // A blog post has no parent, so null is passed for the parent id.
        StringEntity stringEntity = new StringEntity(restModelComponent.generateUpdateObject(credentials, manifest.getVersion(),
            blog.getTitle(), bodyContent, "blogpost", null, blog.getContentStatus(), remotePageId, manifest.getSpaceId()).toString(), ContentType.APPLICATION_JSON);
        JsonObject response = restApiAction.httpPutPetition(stringEntity,
            credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.UPDATE_BLOGPOST : ConfluenceDCRestApi.UPDATE_CONTENT, remotePageId);

        // Success here is only a non-null response; unlike pages, no "id" check is made.
        if (response == null) {
            return null;
        }
        updateLabels(manifest.getPageId(), blog.getLabels(), manifest.getLabels());
        return restModelComponent.updateRemoteBlogManifest(blog, manifest);
    }

    /**
     * Tries the stored remote id first. If that fails or the remote title differs, it searches by
     * the previous title, and it finally falls back to the current local title. Example: id 123
     * now titled "Plan v2" while the manifest says "Plan" leads to a search for "Plan"; if that
     * returns 0, the local title is searched.
     */
    @Override
    public RemotePageManifest getRemoteContentManifest(final AbstractPage abstractPage, final RemotePageManifest previousManifest) {
        RemotePageManifest remotePageManifest = null;
        long remotePageId;

        if (previousManifest != null) {
            String type = ConfluenceContentType.getTypeFromAbstractPage(abstractPage).getContentTypeName();
            remotePageManifest = getRemoteContentManifest(previousManifest.getPageId(), type);

            if (remotePageManifest == null || !remotePageManifest.getTitle().equals(previousManifest.getTitle())) {
                remotePageId = getRemotePageId(previousManifest.getTitle(), type);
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

    /**
     * A title with no remote match produces pageId "0", which is still requested; the result is
     * null unless that response has an "id".
     */
    private RemotePageManifest getRemoteContentManifest(final AbstractPage absPage) {
        log.debug("Getting content from '" + absPage.getTitle() + "'(" + absPage.getSpaceKey() + ")");
        String type = ConfluenceContentType.getTypeFromAbstractPage(absPage).getContentTypeName();
        return getRemoteContentManifest(String.valueOf(getRemotePageId(absPage.getTitle(), type)), type);
    }

    private RemotePageManifest getRemoteContentManifest(final String pageId, final String type) {
        if (log.isDebugEnabled()) {
            log.debug("Getting content from {} - type {} - isCloud {}", pageId, type, credentials.isCloudConfluenceEnvironment());
        }

        JsonObject response = getRemoteContentResponse(pageId, type);

        // Each manifest built here queues its own label and attachment operations, and ancestor
        // operations only for pages.
        if (response != null && response.has("id")) {
            RemotePageManifest manifest = restModelComponent.generatePageOrBlogManifest(response, credentials);
            remoteManifestOperationExecutor.addOperation(new LabelManifestOperation(restApiAction, manifest, credentials, type));
            remoteManifestOperationExecutor.addOperation(new AttachmentManifestOperation(restApiAction, manifest, credentials, type));
            if (ConfluenceContentType.isPage(type)) {
                remoteManifestOperationExecutor.addOperation(new AncestorManifestOperation(restApiAction, manifest, credentials));
            }
            return manifest;
        }
        return null;
    }

    private JsonObject getRemoteContentResponse(final String pageId, final String type) {
        // Data center reads pages and blog posts through one content endpoint; cloud picks a page
        // or blog post endpoint by type.
        ConfluenceRestAPI apiUrlOperation = ConfluenceDCRestApi.CONTENT_INFO;
        if (credentials.isCloudConfluenceEnvironment()) {
            apiUrlOperation = ConfluenceContentType.isPage(type) ? ConfluenceCloudRestApi.GET_PAGE : ConfluenceCloudRestApi.GET_BLOGPOST;
        }
        return restApiAction.httpGetPetition(apiUrlOperation, true, false, pageId);
    }

    /**
     * Sends all non-personal labels in one request to the data-center label endpoint. A failure is
     * logged rather than thrown.
     */
    private void addRemoteLabels(final String remoteContentId, final List<Label> labelList) {
        if (log.isDebugEnabled()) {
            log.debug("Adding labels of '" + remoteContentId);
        }
        if (labelList.isEmpty()) {
            return;
        }

        JsonArray labelArray = new JsonArray();
        for (Label label : restModelComponent.filterPersonalLabels(labelList)) {
            labelArray.add(generateLabelToAdd(label));
        }

        // When every label was personal, nothing is sent.
        if (labelArray.isEmpty()) {
            return;
        }
        StringEntity stringEntity = new StringEntity(labelArray.toString(), ContentType.APPLICATION_JSON);

        final JsonObject response = restApiAction.httpPostPetition(stringEntity, ConfluenceDCRestApi.ADD_LABEL,
            true, false, remoteContentId);

        if (response == null) {
            log.error("add labels failed");
        }
    }

    /**
     * Computes a two-way diff. Example: draft {a, b} with published {b, c} adds a and removes c.
     */
    private void updateLabels(final String pageId, final List<Label> draftLabels, final List<Label> publishedLabels) {
        log.debug("Updating labels of '" + pageId);

        if (draftLabels != null && !draftLabels.isEmpty()) {
            addRemoteLabels(pageId, getLabelsToAddList(draftLabels, publishedLabels));
        }

        if (publishedLabels != null && !publishedLabels.isEmpty()) {
            removeRemoteLabels(pageId, getLabelsToRemoveList(draftLabels, publishedLabels));
        }
    }

    /**
     * Sends one delete per label; the first failure throws, so earlier removals stay done and
     * later ones are not attempted.
     */
    private void removeRemoteLabels(final String remoteContentId, final List<Label> labelsToRemove)
        throws RemotePublishingException {
        log.debug("Removing labels of '" + remoteContentId);

        if (labelsToRemove.isEmpty()) {
            return;
        }

        for (Label label : labelsToRemove) {
            final JsonObject response = restApiAction.httpDeletePetition(
                ConfluenceDCRestApi.REMOVE_LABEL, false, remoteContentId, label.getName());

            if (response == null) {
                throw new RemotePublishingException("remove labels failed");
            }
        }
    }

    /**
     * Each label is sent as its namespace prefix plus name.
     */
    private JsonObject generateLabelToAdd(final Label label) {
        JsonObject labelJson = new JsonObject();

        labelJson.addProperty("prefix", label.getNamespace().getPrefix());
        labelJson.addProperty("name", label.getName());

        return labelJson;
    }

    /**
     * Membership uses Label equality through List.contains; personal labels are filtered later in
     * addRemoteLabels.
     */
    private List<Label> getLabelsToAddList(final List<Label> draftLabels, final List<Label> publishedLabels) {
        List<Label> labelsToAdd = new ArrayList<>();

        for (Label label : draftLabels) {
            if (!publishedLabels.contains(label)) {
                labelsToAdd.add(label);
            }
        }
        return labelsToAdd;
    }

    private List<Label> getLabelsToRemoveList(final List<Label> draftLabels, final List<Label> publishedLabels) {
        List<Label> labelsToRemove = new ArrayList<>();

        // Published personal labels are filtered out before the diff, so they are never removed.
        for (Label label : restModelComponent.filterPersonalLabels(publishedLabels)) {
            if (!draftLabels.contains(label)) {
                labelsToRemove.add(label);
            }
        }
        return labelsToRemove;
    }

    /**
     * For each child, the ancestor update carries the remote version plus one (remote 4 gives 5;
     * not found gives 1) and the new parent id. Children whose remote id lookup gives "0" are
     * skipped, and the response of each put is ignored.
     */
    private void changeParentForPublishedChildren(final List<Page> publishedChildPages, final long remoteParentPageId) {
        for (Page child : publishedChildPages) {

            StringEntity stringEntity = new StringEntity(restModelComponent.generatePageToUpdateAncestors(getRemotePageVersion(child.getTitle()) + 1,
                remoteParentPageId, child.getTitle()).toString(), ContentType.APPLICATION_JSON);
            String pageId = String.valueOf(getRemotePageId(child.getTitle(), ConfluenceContentType.getTypeFromAbstractPage(child).getContentTypeName()));

            if (!pageId.equals("0")) {
                restApiAction.httpPutPetition(stringEntity,
                    credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.UPDATE_PAGE : ConfluenceDCRestApi.UPDATE_CONTENT, pageId);
            }
        }
    }

    @Override
    public void removeRemotePage(final String pageId, final boolean purgeFromTrash)
        throws RemotePublishingException {
        log.debug("Removing '" + pageId + "'(purge from trash: " + purgeFromTrash + ")");
        ConfluenceRestAPI deleteUrl = ConfluenceDCRestApi.DELETE_CONTENT;
        ConfluenceRestAPI deleteFromTrashURL = ConfluenceDCRestApi.REMOVE_FROM_TRASH;

        // Cloud needs separate page endpoints for delete and trash purge; data center shares
        // generic content endpoints.
        if (credentials.isCloudConfluenceEnvironment()) {
            deleteUrl = ConfluenceCloudRestApi.DELETE_PAGE;
            deleteFromTrashURL = ConfluenceCloudRestApi.DELETE_PAGE_FROM_TRASH;
        }
        removeContent(pageId, purgeFromTrash, deleteUrl, deleteFromTrashURL);
    }

    @Override
    public void removeRemoteBlogpost(final String blogpostId, final boolean purgeFromTrash)
        throws RemotePublishingException {
        log.debug("Removing '" + blogpostId + "'(purge from trash: " + purgeFromTrash + ")");
        ConfluenceRestAPI deleteUrl = ConfluenceDCRestApi.DELETE_CONTENT;
        ConfluenceRestAPI deleteTrashUrl = ConfluenceDCRestApi.REMOVE_FROM_TRASH;

        if (credentials.isCloudConfluenceEnvironment()) {
            deleteUrl = ConfluenceCloudRestApi.DELETE_BLOGPOST;
            deleteTrashUrl = ConfluenceCloudRestApi.DELETE_BLOGPOST_FROM_TRASH;
        }
        removeContent(blogpostId, purgeFromTrash, deleteUrl, deleteTrashUrl);
    }

    /**
     * The trash purge is attempted only after the delete succeeded; a null response from either
     * step throws.
     */
    private void removeContent(String contentId, boolean purgeFromTrash, ConfluenceRestAPI deleteUrl, ConfluenceRestAPI deleteFromTrashURL) {
        JsonObject response = restApiAction.httpDeletePetition(deleteUrl, false, contentId);
        if (purgeFromTrash && response != null) {
            response = restApiAction.httpDeletePetition(deleteFromTrashURL, false, contentId);
        }
        if (response == null) {
            throw new RemotePublishingException("remove remote failed");
        }
    }

    /**
     * Makes one remote existence query per child, matched by title only.
     */
    private List<Page> getRemotePublishedChildren(Page page) {
        List<Page> remotePublishedChilds = new ArrayList<>();

        for (Page child : page.getChildren()) {
            if (remotePageExists(child.getTitle())) {
                remotePublishedChilds.add(child);
            }
        }
        return remotePublishedChilds;
    }

    /**
     * Cloud treats a non-empty "results" array as existing; data center treats a non-zero "size"
     * as existing and always queries the page type.
     */
    private boolean remotePageExists(final String title) {
        final JsonObject response;
        if (credentials.isCloudConfluenceEnvironment()) {
            response = restApiAction.httpGetPetition(ConfluenceCloudRestApi.PAGE_CONTENT_EXIST, true, false, String.valueOf(credentials.getRemoteSpaceId()), title);
            return response != null && response.get(RESULTS) != null && !response.get(RESULTS).getAsJsonArray().isEmpty();
        } else {
            response = restApiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_EXIST, true, false,
                credentials.getRemoteSpaceKey(), title, ConfluenceContentType.PAGE.getContentTypeName());
            return response != null && response.get("size") != null && response.get("size").getAsLong() != 0;
        }
    }

    /**
     * Returns the id of the first match by title, or 0 when nothing matches; on cloud the type
     * argument is not sent.
     */
    private long getRemotePageId(final String title, final String type) {
        final JsonObject response;
        if (credentials.isCloudConfluenceEnvironment()) {
            response = restApiAction.httpGetPetition(ConfluenceCloudRestApi.PAGE_CONTENT_EXIST, true, false, String.valueOf(credentials.getRemoteSpaceId()), title);
            if (response != null && response.get(RESULTS) != null && !response.get(RESULTS).getAsJsonArray().isEmpty()) {
                return response.get(RESULTS).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
            }
            return 0;
        } else {
            response = restApiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_EXIST, true, false,
                credentials.getRemoteSpaceKey(), title, type);
            if (response != null && response.has("size") && response.get("size").getAsInt() != 0) {
                return response.get(RESULTS).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
            }
            return 0;
        }
    }

    /**
     * Reads version.number of the first title match, or 0 when nothing matches; callers add one to
     * build the next version.
     */
    private long getRemotePageVersion(final String pageTitle) {
        final JsonObject response;
        if (credentials.isCloudConfluenceEnvironment()) {
            response = restApiAction.httpGetPetition(ConfluenceCloudRestApi.PAGE_CONTENT_EXIST, true, false, String.valueOf(credentials.getRemoteSpaceId()), pageTitle);
            if (response != null && response.get(RESULTS) != null && !response.get(RESULTS).getAsJsonArray().isEmpty()) {
                return response.get(RESULTS).getAsJsonArray().get(0).getAsJsonObject().get("version").getAsJsonObject().get("number").getAsLong();
            }
            return 0;
        } else {
            response = restApiAction.httpGetPetition(ConfluenceDCRestApi.CONTENT_VERSION, true, false,
                credentials.getRemoteSpaceKey(), pageTitle);
            if (response != null && response.has("size") && response.get("size").getAsInt() != 0) {
                return response.get(RESULTS).getAsJsonArray().get(0).getAsJsonObject().get("version").getAsJsonObject().get("number").getAsLong();
            }
            return 0;
        }
    }

    /**
     * Builds the data-center blog post body in storage representation within the remote space key.
     */
    private String generateBlogForCreation(final String blogTitle, final String pageContent) {
        JsonObject newBlog = new JsonObject();
        newBlog.addProperty("type", "blogpost");
        newBlog.addProperty("title", blogTitle);

        JsonObject spaceObj = new JsonObject();
        spaceObj.addProperty("key", credentials.getRemoteSpaceKey());
        newBlog.add("space", spaceObj);

        JsonObject storageObj = new JsonObject();
        storageObj.addProperty("value", pageContent);
        storageObj.addProperty("representation", "storage");

        JsonObject bodyObj = new JsonObject();
        bodyObj.add("storage", storageObj);
        newBlog.add("body", bodyObj);

        return newBlog.toString();
    }

    @Override
    public RemoteAttachmentManifest addAttachment(final String pageId, final Attachment attachment, final byte[] data) {
        log.debug("Adding attachment " + attachment.getFileName() + " to page with id " + pageId);
        MultipartEntityBuilder multipartEntityBuilder = generateAttachmentForUpload(attachment, data);

        // The upload helper receives the attachment and page id along with the multipart body.
        JsonObject response = restApiAction.httpPostPetition(multipartEntityBuilder,
            ConfluenceDCRestApi.CREATE_ATTACHMENT, true, true, attachment, pageId);
        // Success means a non-null response without a "statusCode" field. The remote error message
        // replaces the default size-limit hint when the response has one.
        if (response != null && !response.has("statusCode")) {
            RemoteAttachmentManifest attachmentManifest = createRemoteAttachmentManifest(attachment, response);
            // A properties update follows the upload to set name and comment, and its response is
            // ignored; labels are then added to the new attachment id.
            attachmentFileNameAndCommentUpdate(pageId, attachment, attachmentManifest);
            addRemoteLabels(attachmentManifest.getId(), attachment.getLabels());
            return attachmentManifest;
        }

        String message = "Check attachment size limit in Confluence's remote instance.";
        if (response != null && response.has("message")) {
            message = response.get("message").getAsString();
        }
        throw new RemotePublishingException("Adding attachment failed: " + attachment.getFileName() + " ("
            + attachment.getFileSize() + " bytes). " + message);
    }

    @Override
    public void updateAttachment(final String pageId, final Attachment attachment,
                                 final RemoteAttachmentManifest attachmentManifest, final byte[] data) {
        log.debug("Updating attachment " + attachment.getFileName() + " to page with id " + pageId);

        // Runs three independent steps, each updating the manifest in place after it succeeds.
        // Data is uploaded when version or size differ; the manifest version is then set to local
        // version plus one, e.g. local 3 gives 4.
        if (attachment.getVersion() != attachmentManifest.getVersion() ||
            attachment.getFileSize() != attachmentManifest.getSize()) {

            JsonObject response = attachmentDataUpdate(attachment, data, pageId, attachmentManifest);

            if (response == null) {
                throw new RemotePublishingException("update attachment data failed");
            }
            attachmentManifest.setVersion(attachment.getVersion() + 1);
            attachmentManifest.setSize(attachment.getFileSize());
        }

        // Also fires when the local comment was cleared but the manifest still holds one.
        if (!attachment.getFileName().equals(attachmentManifest.getFilename())
            || (attachment.getVersionComment() != null &&
            !attachment.getVersionComment().equals(attachmentManifest.getComment()))
            || (attachment.getVersionComment() == null && attachmentManifest.getComment() != null)) {

            // Runs after any data upload, so it sends the already-incremented manifest version.
            JsonObject response = attachmentFileNameAndCommentUpdate(pageId, attachment, attachmentManifest);

            if (response == null) {
                throw new RemotePublishingException("update attachment properties failed");
            }
            attachmentManifest.setComment(attachment.getVersionComment());
            attachmentManifest.setFilename(attachment.getFileName());
        }

        // List.equals is order-sensitive, so a reordering alone triggers updateLabels, whose diff
        // then finds nothing to add or remove.
        if (!attachment.getLabels().equals(attachmentManifest.getLabels())) {
            updateLabels(attachmentManifest.getId(), attachment.getLabels(), attachmentManifest.getLabels());
            attachmentManifest.setLabels(attachment.getLabels());
        }
        // A local id of 0 is not recorded.
        if (attachment.getId() != 0L) {
            attachmentManifest.setLocalId(String.valueOf(attachment.getId()));
        }
    }

    @Override
    public void deleteAttachment(final String attachmentId) {
        log.debug("Deleting attachment {} - env {} ", attachmentId, credentials.getConfluenceEnvironment());
        // Cloud has its own attachment delete endpoint; data center deletes attachments through
        // the generic content endpoint.
        final JsonObject response = restApiAction.httpDeletePetition(
            credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.DELETE_ATTACHMENT : ConfluenceDCRestApi.DELETE_CONTENT, false, attachmentId);
        if (response == null) {
            throw new RemotePublishingException("delete attachment failed");
        }
    }

    private RemoteAttachmentManifest createRemoteAttachmentManifest(Attachment attachment, JsonObject remoteAttachment) {
        String id;
        String fileName;
        String fileSize;

        // The remote id is read from the first element of "results"; the new manifest starts at
        // version 1 and records the local attachment id.
        id = remoteAttachment.get(RESULTS).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        fileName = attachment.getFileName();
        fileSize = String.valueOf(attachment.getFileSize());

        RemoteAttachmentManifest remoteAttachmentManifest = new RemoteAttachmentManifest(id, fileName, 1,
            Integer.parseInt(fileSize), attachment.getCreationDate(), attachment.getVersionComment(), attachment.getLabels());
        remoteAttachmentManifest.setLocalId(String.valueOf(attachment.getId()));
        return remoteAttachmentManifest;
    }

    private MultipartEntityBuilder generateAttachmentForUpload(final Attachment attachment, final byte[] data) {
        MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
        // A single "file" part carries the bytes as binary, named after the local file.
        multiPartEntityBuilder.addBinaryBody("file", data, ContentType.DEFAULT_BINARY, attachment.getFileName());

        return multiPartEntityBuilder;
    }

    /**
     * With "append" the target is the parent id; with "below" the target is the sibling to sit
     * beneath.
     */
    private List<NameValuePair> movePageRequestBody(final String pageId, final String targetId, final String position) {
        List<NameValuePair> form = new ArrayList<>();

        form.add(new BasicNameValuePair("pageId", pageId));
        form.add(new BasicNameValuePair("targetId", targetId));
        form.add(new BasicNameValuePair("position", position));
        return form;
    }

    private JsonObject generateUpdatesForAttachment(Attachment attachment, final String remoteVersion, final String remoteId) {

        JsonObject updatedAttachment = new JsonObject();
        updatedAttachment.addProperty("id", remoteId);
        updatedAttachment.addProperty("title", attachment.getFileName());

        JsonObject version = new JsonObject();
        // The version number is sent as a string taken from the manifest.
        version.addProperty("number", remoteVersion);
        updatedAttachment.add("version", version);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("comment", attachment.getVersionComment());
        updatedAttachment.add("metadata", metadata);

        return updatedAttachment;
    }

    private MultipartEntityBuilder generateAttachmentDataUpdateForUpload(Attachment attachment, final byte[] data) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.addBinaryBody("file", data, ContentType.DEFAULT_BINARY, attachment.getFileName());
        return multipartEntityBuilder;
    }

    private JsonObject attachmentDataUpdate(Attachment attachment, final byte[] data, final String pageId,
                                            RemoteAttachmentManifest attachmentManifest) {

        // Posts new bytes to the data-center attachment data endpoint, addressed by page id and
        // remote attachment id.
        return restApiAction.httpPostPetition(generateAttachmentDataUpdateForUpload(attachment, data),
            ConfluenceDCRestApi.UPDATE_ATTACHMENT_DATA, true, true, attachment,
            pageId, attachmentManifest.getId());
    }

    private JsonObject attachmentFileNameAndCommentUpdate(String pageId,
                                                          Attachment attachment, RemoteAttachmentManifest attachmentManifest) {

        // Uses the manifest's current version and id, so the caller's order of steps decides which
        // version is sent.
        StringEntity stringEntity = new StringEntity(generateUpdatesForAttachment(attachment,
            String.valueOf(attachmentManifest.getVersion()),
            String.valueOf(attachmentManifest.getId())).toString(),
            ContentType.APPLICATION_JSON);
        return restApiAction.httpPutPetition(stringEntity,
            ConfluenceDCRestApi.UPDATE_ATTACHMENT_PROPERTIES, pageId,
            String.valueOf(attachmentManifest.getId()));
    }

    @Override
    public void doLogin() {
        JsonObject response = restApiAction.httpPostPetition(ConfluenceDCRestApi.LOGIN, false, false);

        if (response == null) {
            // The user name is HTML-encoded before it goes into the message.
            throw new RemotePublishingException("could not login as '" + HtmlUtil.htmlEncode(credentials.getLoginUserName())
                + "' with the given password please check username and password combination");
        }
    }

    @Override
    public void doLogout() {
        JsonObject response = restApiAction.httpGetPetition(ConfluenceDCRestApi.LOGOUT, false, false);

        if (response == null) {
            throw new RemotePublishingException("could not do logout");
        }
    }

    @Override
    public void checkRemoteSpace() {
        // A null response is read as a missing space or as no view permission.
        JsonObject response = restApiAction.httpGetPetition(ConfluenceDCRestApi.CHECK_SPACE, false, false, credentials.getRemoteSpaceKey());

        if (response == null) {
            throw new RemotePublishingException("space with key '" + HtmlUtil.htmlEncode(credentials.getRemoteSpaceKey())
                + "' does not exist, or user not allowed to view the space");
        }
    }

    @Override
    public void checkRemoteSpacePermissions() {
        // Checks create rights by creating a top-level page with a fixed title and empty body,
        // then deleting it and purging it from trash.
        Page page = new Page();
        page.setTitle("Remote Publishing Permission Test Page");
        StringEntity stringEntity = new StringEntity(credentials.isCloudConfluenceEnvironment()
            ? restModelComponent.generateCreatePageV2Payload(page, 0L, credentials)
            : restModelComponent.generatePageForCreation(page.getTitle(), "", 0L, credentials),
            ContentType.APPLICATION_JSON);
        JsonObject response = restApiAction.httpPostPetition(stringEntity,
            credentials.isCloudConfluenceEnvironment() ? ConfluenceCloudRestApi.CREATE_PAGE : ConfluenceDCRestApi.CREATE_CONTENT,
            true, false);

        if (response != null && response.has("id")) {
            removePageContent(response.get("id").getAsString());
        } else {
            throw new RemotePublishingException("user '" + HtmlUtil.htmlEncode(credentials.getLoginUserName())
                + "' cannot create pages in space '" + HtmlUtil.htmlEncode(credentials.getRemoteSpaceKey() + "'"));
        }
    }

    /**
     * Always purges from trash after deleting.
     */
    private void removePageContent(String id) {
        ConfluenceRestAPI deleteUrl = ConfluenceDCRestApi.DELETE_CONTENT;
        ConfluenceRestAPI deleteTrashUrl = ConfluenceDCRestApi.REMOVE_FROM_TRASH;

        if (credentials.isCloudConfluenceEnvironment()) {
            deleteUrl = ConfluenceCloudRestApi.DELETE_PAGE;
            deleteTrashUrl = ConfluenceCloudRestApi.DELETE_PAGE_FROM_TRASH;
        }
        removeContent(id, true, deleteUrl, deleteTrashUrl);
    }

    private long getSpaceIdBySpaceKey(final String spaceKey) {
        // Uses the cloud space lookup and returns the id of the first result.
        JsonObject response = restApiAction.httpGetPetition(ConfluenceCloudRestApi.GET_SPACES, true, false, spaceKey);
        return response.get(RESULTS).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
    }
}
