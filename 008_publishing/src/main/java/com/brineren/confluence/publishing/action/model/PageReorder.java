/*
 * Re-places one page under its current parent: it lifts the page to the top level of its space,
 * then moves it back beside the sibling it sat next to, or back under the parent when it is the
 * only child. The page is fetched once in the constructor. reorderPage classifies its position,
 * finds the neighbour through getIndexAmongSiblings and getSiblingWithPosition, then calls
 * PageManager. Root pages are left untouched.
 */
package com.brineren.confluence.publishing.action.model;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.List;

public class PageReorder {

	private final Page page;
	private final PageManager pageManager;

	public PageReorder(final Long pageId, final PageManager pageManager) {
		// Loaded once here, so every later move acts on this same Page object.
		this.page = pageManager.getPage(pageId);
		this.pageManager = pageManager;
	}

	public void reorderPage() throws Exception {
		// The position and the parent are read before any move, while the page still sits under
		// its parent.
		final PagePosition pagePosition = getPagePosition();
		final Page oldParent = this.page.getParent();

		switch(pagePosition) {
			case SINGLE_CHILD:
				this.pageManager.movePageToTopLevel(this.page, this.page.getSpace());
				this.pageManager.movePageAsChild(this.page, oldParent);
				break;
			case FIRST_CHILD:
				// Example: a page at sorted index 0 of 3 takes the page at index 1 as its anchor
				// and is placed back before it.
				final Page nextSiblingPage = getSiblingWithPosition(getIndexAmongSiblings(oldParent) + 1, oldParent);
				this.pageManager.movePageToTopLevel(this.page, this.page.getSpace());
				this.pageManager.movePageBefore(this.page, nextSiblingPage);
				break;
			case NOT_FIRST_CHILD:
				// Example: a page at sorted index 2 of 4 is put after the sibling at index 1,
				// which puts it back at index 2.
				final Page previousSiblingPage = getSiblingWithPosition(getIndexAmongSiblings(oldParent) - 1, oldParent);
				this.pageManager.movePageToTopLevel(this.page, this.page.getSpace());
				this.pageManager.movePageAfter(this.page, previousSiblingPage);
				break;
			case ROOT:
			default:
				// do nothing
				break;
		}
	}

	/**
	 * Throws when no child is at that index in the parent's sorted children.
	 */
	private Page getSiblingWithPosition(final Integer siblingPosition, final Page parent) throws Exception {
		final List<Page> children = parent.getSortedChildren();
		if (siblingPosition >= 0 && siblingPosition < children.size()) {
			return children.get(siblingPosition);
		}
		throw new IllegalArgumentException("No child found for parent page with id '" + parent.getId() + "' with position '" + siblingPosition + "'");
	}

	private PagePosition getPagePosition() {
		final Page parent = this.page.getParent();
		if (parent != null) {
			final List<Page> parentChildren = parent.getChildren();
			if (parentChildren.size() == 1) {
				return PagePosition.SINGLE_CHILD;
			} else if (parentChildren.size() > 1) {
				// A non-zero index goes after the sibling one lower, e.g. index 3 follows
				// index 2.
				return getIndexAmongSiblings(parent) == 0 ? PagePosition.FIRST_CHILD : PagePosition.NOT_FIRST_CHILD;
			}
		}
		return PagePosition.ROOT;
	}

	private int getIndexAmongSiblings(final Page parent) {
		return parent.getSortedChildren().indexOf(this.page);
	}

	enum PagePosition {
		FIRST_CHILD,
		NOT_FIRST_CHILD,
		SINGLE_CHILD,
		ROOT
	}
}
