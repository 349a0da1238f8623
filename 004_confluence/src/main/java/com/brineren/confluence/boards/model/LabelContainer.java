/*
 * Wraps a board container so its key can be read as labels: each getter passes the container's key
 * to AdhocListsUtils, the two label getters through the same toLabelList call, and the wrapper
 * holds no other state.
 */
package com.brineren.confluence.boards.model;

import com.atlassian.confluence.labels.Label;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;

import java.util.List;

public class LabelContainer {

	private Container container;

	public LabelContainer(Container container) {
		this.container = container;
	}

	public List<String> getLabelStringList() {
		return AdhocListsUtils.toLabelNameList(container.getKey());
	}

	public List<Label> getLabelList() {
		return AdhocListsUtils.toLabelList(container.getKey());
	}

	public List<Label> getPageLabelList() {
        return AdhocListsUtils.toLabelList(container.getKey());
	}

	public Container getContainer() {
		return container;
	}
}
