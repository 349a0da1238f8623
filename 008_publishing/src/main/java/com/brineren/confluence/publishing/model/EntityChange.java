/*
 * Base for every publishable change: an entity name, a version and an integer change type drawn
 * from the constants below. The isX predicates each compare the type with one constant. Subclasses
 * resolve the actual Confluence entity through getEntity, using the static page manager and page
 * service. These two services are shared by all instances and must be installed through the static
 * setters before any lookup runs.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.publishing.AbstractPageService;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EntityChange {
    private static final Logger log = LoggerFactory.getLogger(EntityChange.class);
    /**
     * Static and shared by every subclass. It is null until setPageManager is called, so lookups
     * before then fail.
     */
    protected static PageManager pageManager;
    protected static AbstractPageService abstractPageService;

    /**
     * Type codes. NONE means no change, and every other value, from DELETE to RESTORE, counts as a
     * change in isChange.
     */
    public static final int NONE = 0;
    public static final int ADD = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;
    public static final int UPDATE_PROPERTIES = 4;

    public static final int UPDATE_LABELS = 5;
    public static final int UPDATE_RESTRICTIONS = 6;
    public static final int AWP_FINAL_UNPUBLISHABLE = 7;
    public static final int RESTORE = 8;

    /**
     * A page or blog post title, or an attachment file name, depending on the subclass.
     */
    protected String name;
    /**
     * Subclasses that look up a specific version do so only when this is positive. Zero or below
     * means no particular version.
     */
    protected int version;
    protected List<Integer> attachmentVersions;
    protected int type;

    public EntityChange(String name, int version, int type) {
        this.name = name;
        this.version = version;
        this.type = type;
    }

    /**
     * Implementations here return null, after logging, when the entity cannot be found. spaceKey
     * may be null for lookups that do not need it.
     */
    public abstract ConfluenceEntityObject getEntity(@Nullable String spaceKey);
    
    
    public List<Integer> getAttachmentVersions() {
		return attachmentVersions;
	}


	public void setAttachmentVersions(List<Integer> attachmentVersions) {
		this.attachmentVersions = attachmentVersions;
	}


	public boolean isAdd() {
        return type == ADD;
    }

    public boolean isDelete() {
        return type == DELETE;
    }

    public boolean isUpdate() {
        return type == UPDATE;
    }

    public boolean isUpdateProperties() {
        return type == UPDATE_PROPERTIES;
    }

    public boolean isChange() {
        // True for every non-NONE type, including DELETE and AWP_FINAL_UNPUBLISHABLE, so it shows
        // only that something is pending, not what kind of change.
        return type != NONE;
    }

    public boolean isUpdateLabels() {
        return type == UPDATE_LABELS;
    }

    public boolean isUpdateRestrictions() {
        return type == UPDATE_RESTRICTIONS;
    }

    public boolean isUnpublishableAWP() {
        return type == AWP_FINAL_UNPUBLISHABLE;
    }

    public boolean isRestore() {
        return type == RESTORE;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public static void setPageManager(PageManager pm) {
        pageManager = pm;
    }

    public static void setAbstractPageService(AbstractPageService aps) {
        abstractPageService = aps;
    }
}
