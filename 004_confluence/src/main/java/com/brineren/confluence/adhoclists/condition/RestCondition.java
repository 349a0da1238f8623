/*
 * Reports whether boards or lists may be shown for an entity's space.
 */
package com.brineren.confluence.adhoclists.condition;

import com.atlassian.confluence.core.ConfluenceEntityObject;

public interface RestCondition {
	 boolean isBoardsVisible(final ConfluenceEntityObject ceo);

	 boolean isListsVisible(final ConfluenceEntityObject ceo);

}
