// Stand-in for the host type com.atlassian.confluence.pages.ContentTree: the pages of an export, as root
// nodes with children.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class ContentTree {
    private final List<ContentNode> rootNodes = new ArrayList<>();

    public void addRootNode(ContentNode node) {
        rootNodes.add(node);
    }

    public List<ContentNode> getRootNodes() {
        return rootNodes;
    }
}
