// Stand-in for the host type com.atlassian.confluence.core.ContentEntityObject: a piece of content (page, blog post,
// comment, attachment) with title, body, version chain, status, labels, restrictions, comments and attachments.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class ContentEntityObject extends AbstractLabelableEntityObject implements Labelable, com.atlassian.bonnie.Searchable {
    private String title;
    private BodyContent bodyContent = new BodyContent(this, "", BodyType.XHTML);
    private int version = 1;
    private String versionComment;
    private ContentEntityObject originalVersion;
    private String contentStatus = "current";
    private List<Labelling> labellings = new ArrayList<>();
    private List<ContentPermissionSet> contentPermissionSets = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private final com.atlassian.confluence.content.ContentProperties properties = new com.atlassian.confluence.content.ContentProperties();

    /** "page", "blogpost", "comment", "attachment", ... */
    public abstract String getType();

    public abstract String getUrlPath();

    public ContentTypeEnum getTypeEnum() { return ContentTypeEnum.getByRepresentation(getType()); }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDisplayTitle() { return getTitle(); }
    public String getNameForComparison() { return getTitle() == null ? "" : getTitle().toLowerCase(); }
    public String getIdAsString() { return String.valueOf(getId()); }
    public ContentId getContentId() { return ContentId.of(getId()); }

    /** The simple properties stored with this content. */
    public com.atlassian.confluence.content.ContentProperties getProperties() { return properties; }

    public BodyContent getBodyContent() { return bodyContent; }
    public void setBodyContent(BodyContent bodyContent) {
        this.bodyContent = bodyContent;
        if (bodyContent != null) bodyContent.setContent(this);
    }
    public String getBodyAsString() { return bodyContent == null ? "" : bodyContent.getBody(); }
    public void setBodyAsString(String body) {
        if (bodyContent == null) setBodyContent(new BodyContent(this, body, BodyType.XHTML));
        else bodyContent.setBody(body);
    }
    public String getBodyAsStringWithoutMarkup() { return getBodyAsString().replaceAll("<[^>]*>", "").replaceAll("\\{[^}]*}", ""); }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getVersionComment() { return versionComment; }
    public void setVersionComment(String versionComment) { this.versionComment = versionComment; }
    public ContentEntityObject getOriginalVersion() { return originalVersion; }
    public void setOriginalVersion(ContentEntityObject originalVersion) { this.originalVersion = originalVersion; }
    public Long getOriginalVersionId() { return originalVersion == null ? null : originalVersion.getId(); }
    public ContentEntityObject getLatestVersion() { return originalVersion == null ? this : originalVersion; }
    public boolean isLatestVersion() { return originalVersion == null; }

    public String getContentStatus() { return contentStatus; }
    public void setContentStatus(String contentStatus) { this.contentStatus = contentStatus; }
    public boolean isCurrent() { return "current".equals(contentStatus); }
    public com.atlassian.confluence.api.model.content.ContentType getContentTypeObject() {
        return com.atlassian.confluence.api.model.content.ContentType.valueOf(getType());
    }
    public boolean isDeleted() { return "deleted".equals(contentStatus); }
    public boolean isDraft() { return "draft".equals(contentStatus); }
    public void trash() { contentStatus = "deleted"; }

    public List<Labelling> getLabellings() { return labellings; }
    @Override
    public List<Label> getLabels() { return labellings.stream().map(Labelling::getLabel).collect(Collectors.toList()); }
    public List<Label> getLabelsForDisplay() { return getLabels(); }
    /** The labels the user sees: the global and team ones and the user's own personal ones. */
    public List<Label> getLabelsForDisplay(com.atlassian.confluence.user.ConfluenceUser user) {
        return getLabels().stream().filter(l -> !com.atlassian.confluence.labels.Namespace.isPersonal(l)
                || (user != null && l.getOwnerUser() != null && user.getName().equals(l.getOwnerUser().getName()))).collect(Collectors.toList());
    }

    public List<ContentPermissionSet> getContentPermissionSets() { return contentPermissionSets; }
    public ContentPermissionSet getContentPermissionSet(String type) {
        return contentPermissionSets.stream().filter(s -> s.getType().equals(type)).findFirst().orElse(null);
    }

    public List<Comment> getComments() { return comments; }
    public void setComments(List<Comment> comments) { this.comments = comments; }
    public void addComment(Comment comment) { comments.add(comment); }

    public List<Attachment> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }
    public void addAttachment(Attachment attachment) {
        if (!attachments.contains(attachment)) attachments.add(attachment); // once, as its row in the database
        attachment.setContainer(this);
    }
    public void removeAttachment(Attachment attachment) { attachments.remove(attachment); }
    public List<Attachment> getLatestVersionsOfAttachments() {
        return attachments.stream().filter(Attachment::isLatestVersion).collect(Collectors.toList());
    }
    public Attachment getAttachmentNamed(String fileName) {
        return attachments.stream().filter(a -> a.isLatestVersion() && a.getFileName().equals(fileName)).findFirst().orElse(null);
    }

    public PageContext toPageContext() { return new PageContext(this); }

    /** A copy that keeps the title, body and version, with its own lists (the host saves it as a former version). */
    @Override
    public Object clone() {
        ContentEntityObject copy = (ContentEntityObject) super.clone();
        copy.bodyContent = bodyContent == null ? null : new BodyContent(copy, bodyContent.getBody(), bodyContent.getBodyType());
        copy.labellings = new ArrayList<>(labellings);
        copy.contentPermissionSets = new ArrayList<>(contentPermissionSets);
        copy.comments = new ArrayList<>(comments);
        copy.attachments = new ArrayList<>(attachments);
        return copy;
    }

    @Override
    public String toString() { return getType() + ": " + title + " v." + version + " (" + getId() + ")"; }
}
