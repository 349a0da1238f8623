package com.brineren.confluence.boards.model;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.adhoclists.model.TableViewContext;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * cardsOnly has three values: null shows pages and cards, TRUE shows cards only, and FALSE shows
 * pages only.
 */
public class BoardViewContext extends TableViewContext {

	public static final int MAX_PAGES_PER_CONTAINER = 20;
	
	private Set<String> allKeys;
	private List<Label> allLabels;
	private Boolean cardsOnly = null;
	private boolean pageExport = false;
	private boolean hostPageIncluded = false;
	/**
	 * Starts at MAX_PAGES_PER_CONTAINER, which is 20.
	 */
	private int count = MAX_PAGES_PER_CONTAINER;

	public BoardViewContext(String spaceKey, Set<String> allKeys) {
		super(spaceKey);
		this.allKeys = allKeys;
		// Labels are derived from the keys once, when the context is built.
		this.allLabels = AdhocListsUtils.toLabelList(AdhocListsUtils.keysToLabels(allKeys));
	}

	/**
	 * Leaves allKeys null, so getAllLabels then returns an empty list.
	 */
	public BoardViewContext(String spaceKey) {
		super(spaceKey);
	}

    public Set<String> getAllKeys() {
        return allKeys;
    }

    public List<Label> getAllLabels() {
        return allLabels != null ? allLabels : Collections.emptyList();
    }

	/**
	 * Whether to only include cards
	 */
	public boolean isCardsOnly() {
		// Comparing by identity works because cardsOnly is only ever assigned null, Boolean.TRUE
		// or Boolean.FALSE.
		return cardsOnly == Boolean.TRUE;
	}

	/**
	 * Whether to include cards
	 */
	public boolean isCards() {
		return cardsOnly == null || cardsOnly == Boolean.TRUE;
	}

	/**
	 * Should we show only cards?
	 */
	public void setCardsOnly() {
		this.cardsOnly = Boolean.TRUE;
	}

	/**
	 * Should we show only pages?
	 */
	public void setPagesOnly() {
		cardsOnly = Boolean.FALSE;
	}

	/**
	 * Whether to only include pages
	 */
	public boolean isPagesOnly() {
		return cardsOnly == Boolean.FALSE;
	}

	/**
	 * Whether to include pages
	 */
	public boolean isPages() {
		return cardsOnly == null || cardsOnly == Boolean.FALSE;
	}

	/**
	 * Show pages and cards
	 */
	public void setPagesAndCards() {
		cardsOnly = null;
	}

	/**
	 * Whether to show pages AND cards
	 */
	public boolean isPagesAndCards() {
		return cardsOnly == null;
	}

	public boolean isPageExport() {
		return pageExport;
	}

	/**
	 * Whether a page export is being performed
	 */
	public void setPageExport(boolean pageExport) {
		this.pageExport = pageExport;
	}

	/**
	 * Whether the host page is included
	 */
	public boolean isHostPageIncluded() {
		return hostPageIncluded;
	}

	public void setHostPageIncluded(boolean hostPageIncluded) {
		this.hostPageIncluded = hostPageIncluded;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * If looking at a historical page version.
	 */
	public boolean isHistoricalPageVersion() {
		// False when no page is set.
		return getPage() != null && !getPage().isLatestVersion();
	}
}
