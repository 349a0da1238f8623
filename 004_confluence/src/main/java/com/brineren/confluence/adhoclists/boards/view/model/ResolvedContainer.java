/*
 * Wraps a board Container with what a board view needs: an id, a link, the rendered cards, an
 * optional page, a size, an HTML description and a move caption. Key, caption and style come from
 * the source container, and the icon only when it is set. The move caption is filled in later by
 * ResolvedBoard.setMoveCaptions, once all rows exist.
 */
package com.brineren.confluence.adhoclists.boards.view.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.brineren.confluence.boards.model.Container;
import com.opensymphony.util.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Model class for container ready for rendering
 */
public class ResolvedContainer extends Container {
    /**
     * Shared by every container built through the single-argument constructor;
     * Collections.emptyList is immutable, so give such a container a new list through setEntities
     * rather than adding to this one.
     */
    private static final List<RenderedCard> EMPTY = Collections.emptyList();

    private String id;

    private String url;

    private Page page;

    private List<RenderedCard> entities;

    private boolean hasMoreEntities;

    private String descriptionHtml;

    private String moveCaption;

    private int width;

    private int height;

    /**
     * The description is not copied here, only by the single-argument constructor; callers of this
     * one must set it themselves if they need it.
     */
    public ResolvedContainer(Container container, String id, String url, List<RenderedCard> entities) {
        super(container.getKey(), container.getCaption(), container.getStyle());
        this.id = id;
        this.url = url;
        this.entities = entities;
        if (TextUtils.stringSet(container.getIcon())) {
            this.setIcon(container.getIcon());
        }
    }

    public ResolvedContainer(Container container) {
        // The container key doubles as the id, and there is no url yet.
        this(container, container.getKey(), null, EMPTY);
        this.setDescription(container.getDescription());
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Labels are derived from the container key, not the id, so two containers with different ids
     * but the same key yield the same labels.
     */
    public List<Label> getLabels() {
        return AdhocListsUtils.toLabelList(getKey());
    }

    public void setEntities(List<RenderedCard> entities) {
        this.entities = entities;
    }

    public List<RenderedCard> getEntities() {
        return entities;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isHasMoreEntities() {
        return hasMoreEntities;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMoveCaption() {
        return moveCaption;
    }

    public void setMoveCaption(String moveCaption) {
        this.moveCaption = moveCaption;
    }

    public void setHasMoreEntities(boolean hasMoreEntities) {
        this.hasMoreEntities = hasMoreEntities;
    }

    /**
     * Drops every character other than ASCII letters, digits, underscore and hyphen, so "My List!"
     * becomes "container-MyList"; ids that differ only in dropped characters share a class.
     */
    public String getCssClass() {
        return "container-" + id.replaceAll("[^A-Za-z0-9_\\-]", "");
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }
}
