/*
 * Base for a pending change to a page or blog post bound for a destination entity identified by
 * destinationId. It carries a nested set of attachment changes, an optional version comment and
 * per-space publishing options. The static create factory picks the page or blog post subclass. A
 * change counts as a change when either the entity's own type or any of its attachment changes is
 * not NONE.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.BooleanUtils;

public abstract class AbstractPageChange extends EntityChange {

    /**
     * Always non-null: the constructor creates it empty, and setAttachmentChanges replaces only
     * the list inside it.
     */
    EntityChangeSet attachmentChanges;

    protected long destinationId;

    private String versionComment;

    /**
     * Space-level option overrides. An option missing from this map falls back to that option's
     * own default in isOption.
     */
    private final Map<PublishingOption, Boolean> spacePublishingOptions;

    public AbstractPageChange(String title, long destinationId, int version, int type, Map<PublishingOption, Boolean> spacePublishingOptions) {
        super(title, version, type);
        this.destinationId = destinationId;
        this.spacePublishingOptions = spacePublishingOptions;
        attachmentChanges = new EntityChangeSet();
    }

    public static AbstractPageChange create(AbstractPage abstractPageObject, long destinationId, int entityChangeType,
                                            Map<PublishingOption, Boolean> spacePublishingOptions, PublishManifest manifest) {
        // Only pages receive the manifest. Every other AbstractPage is cast to BlogPost, so
        // callers must pass one of these two types.
        if (abstractPageObject instanceof Page) {
            return new PageChange((Page) abstractPageObject, destinationId, entityChangeType, spacePublishingOptions, manifest);
        } else {
            return new BlogPostChange((BlogPost) abstractPageObject, destinationId, entityChangeType, spacePublishingOptions);
        }
    }

    public abstract ConfluenceEntityObject getDestEntity();

    public abstract AttachmentEntityChange createAttachmentEntityChange(AbstractPage abstractPageObject, String fileName, int attachmentVersion, int type);

    /**
     * Looks only at this entity's own type and ignores attachments, unlike isChange. For example,
     * type NONE with one ADD attachment gives false here and true from isChange.
     */
    public boolean isContentChange() {
        return super.isChange();
    }

    @Override
    public boolean isChange() {
        return super.isChange() || attachmentChanges.isChange();
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public boolean isUpdateAttachments() {
        return attachmentChanges.isChange();
    }

    public void setAttachmentChanges(List changes) {
        // Stores the caller's list as it is. The list should contain EntityChange elements,
        // because isChange iterates it as such.
        attachmentChanges.setChanges(changes);
    }

    public EntityChangeSet getAttachmentChanges() {
        return attachmentChanges;
    }

    public Map<PublishingOption, Boolean> getSpacePublishingOptions() {
        return spacePublishingOptions;
    }

    public boolean isOption(PublishingOption option) {
        // Returns the map's value when present, otherwise option.isChecked(). For example, a map
        // holding FALSE gives false even when the default is checked, and an empty map gives the
        // default.
        return BooleanUtils.toBooleanDefaultIfNull(spacePublishingOptions.get(option), option.isChecked());
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public void setDestinationId(long id) {
        this.destinationId = id;
    }
}
