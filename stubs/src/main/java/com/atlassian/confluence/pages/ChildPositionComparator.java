// Stand-in for the host type com.atlassian.confluence.pages.ChildPositionComparator: orders sibling pages as
// Confluence shows them (by position, pages without one last, then by title).
package com.atlassian.confluence.pages;

import java.util.Comparator;

public class ChildPositionComparator implements Comparator<Page> {
    @Override
    public int compare(Page a, Page b) {
        int byPosition = Integer.compare(a.getPosition() == null ? Integer.MAX_VALUE : a.getPosition(),
                b.getPosition() == null ? Integer.MAX_VALUE : b.getPosition());
        return byPosition != 0 ? byPosition : a.getNameForComparison().compareTo(b.getNameForComparison());
    }
}
