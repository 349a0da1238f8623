// Stand-in for the host type com.atlassian.confluence.pages.ContentNode: a page of a content tree with
// its child nodes.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class ContentNode {
    private final Page page;
    private final List<ContentNode> children = new ArrayList<>();

    public ContentNode(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public List<ContentNode> getChildren() {
        return children;
    }

    public void addChild(ContentNode child) {
        children.add(child);
    }
}
