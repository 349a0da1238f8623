package com.brineren.confluence.adhoccanvas.model.types;

import com.brineren.confluence.adhoccanvas.model.AdhocColumn;
import com.brineren.confluence.adhoclists.lists.model.Option;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Column whose cells choose one of a list of options, in the order they were added. The options
 * are the canvas plug-in's own, so its list macro reads them as written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class SelectableColumn extends AdhocColumn {

	private List<Option> options = new ArrayList<Option>();

	public SelectableColumn(String header) {
		super(header);
	}

	public void addOption(String id, String text) {
		options.add(new Option(id, text));
	}
}
