/*
 * Answers board and list visibility for a Confluence entity by resolving it to its space and
 * delegating to two AllowedInSpaceCondition instances, one set to "board" and one to "list".
 * getContext builds a fresh context per call holding only that space. Drafts carry just a space
 * key, so their space is looked up through the SpaceManager.
 */
package com.brineren.confluence.adhoclists.condition;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;

public class RestConditionImpl implements RestCondition {

	private SpaceManager spaceManager;
	private AllowedInSpaceCondition boardsCondition;
	private AllowedInSpaceCondition listsCondition;

	public RestConditionImpl(GlobalConfigManager globalConfigManager, SpaceManager spaceManager) {
		super();
		this.spaceManager = spaceManager;
		// setItem skips init, so these strings must be exactly "board" and "list" for the right
		// config keys to be chosen.
		boardsCondition = new AllowedInSpaceCondition(globalConfigManager).setItem("board");
		listsCondition = new AllowedInSpaceCondition(globalConfigManager).setItem("list");
	}

	@Override
	public boolean isBoardsVisible(final ConfluenceEntityObject ceo) {
		DefaultWebInterfaceContext context = getContext(ceo);

		return boardsCondition.shouldDisplay(context);
	}

	@Override
	public boolean isListsVisible(ConfluenceEntityObject ceo) {
		DefaultWebInterfaceContext context = getContext(ceo);

		return listsCondition.shouldDisplay(context);
	}

	private DefaultWebInterfaceContext getContext(final ConfluenceEntityObject ceo) {
		DefaultWebInterfaceContext context = new DefaultWebInterfaceContext();
		if (ceo instanceof Space) {
			context.setSpace((Space)ceo);
		} else if (ceo instanceof AbstractPage) {
			context.setSpace(((AbstractPage)ceo).getSpace());
		} else if (ceo instanceof Draft) {
			String spaceKey = ((Draft)ceo).getDraftSpaceKey();
			context.setSpace(spaceManager.getSpace(spaceKey));
		} else if (ceo instanceof PageTemplate) {
			context.setSpace(((PageTemplate)ceo).getSpace());
		}

		// Other entity types and null leave no space set, and shouldDisplay returns false when the
		// context's space is null.
		return context;
	}

}
