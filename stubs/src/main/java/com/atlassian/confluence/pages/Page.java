// Stand-in for the host type com.atlassian.confluence.pages.Page: a page in the page tree of a space.
package com.atlassian.confluence.pages;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Page extends AbstractPage {
    public static final String CONTENT_TYPE = "page";

    private Page parent;
    private List<Page> children = new ArrayList<>();
    private Integer position;

    @Override
    public String getType() { return CONTENT_TYPE; }

    @Override
    public String getUrlPath() {
        if (!isLatestVersion()) return "/pages/viewpage.action?pageId=" + getId();
        return "/display/" + getSpaceKey() + "/" + URLEncoder.encode(getTitle() == null ? "" : getTitle(), StandardCharsets.UTF_8);
    }

    public Page getParent() { return parent; }
    public void setParent(Page parent) { this.parent = parent; }
    /** Moves the page under that parent: out of the former parent's children, into the new one's. */
    public void setParentPage(Page parent) {
        if (this.parent != null) this.parent.removeChild(this);
        if (parent != null && !parent.getChildren().contains(this)) parent.getChildren().add(this);
        this.parent = parent;
    }
    public Long getParentId() { return parent == null ? null : parent.getId(); }
    public String getParentTitle() { return parent == null ? null : parent.getTitle(); }
    public boolean isRootLevel() { return parent == null; }
    public boolean isHomePage() { return getSpace() != null && getSpace().getHomePage() == this; }

    public List<Page> getChildren() { return children; }
    public void setChildren(List<Page> children) { this.children = children; }
    public void addChild(Page child) {
        children.add(child);
        child.setParent(this);
    }
    public void removeChild(Page child) { children.remove(child); }
    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparing((Page p) -> p.getPosition() == null ? Integer.MAX_VALUE : p.getPosition())
                .thenComparing(Page::getNameForComparison));
        return sorted;
    }

    /** The ancestors from the top of the tree down to the parent. */
    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null; p = p.getParent()) ancestors.add(0, p);
        return ancestors;
    }

    public Integer getPosition() { return position; }
    public void setPosition(Integer position) { this.position = position; }

    @Override
    public Object clone() {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<>(children);
        return copy;
    }
}
