/*
 * Carries the settings for one rendering of a table view: the space key fixed at construction, the
 * actions offered, a type, the page, and the preview and read-only switches. isReadOnly combines
 * the two switches, so a preview always reads as read-only.
 */
package com.brineren.confluence.adhoclists.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.ArrayList;
import java.util.List;

public class TableViewContext {
	private String spaceKey;
	private List<Action> actions;
	private String type;
	private boolean preview;
	protected AbstractPage page;
	private boolean readOnly;

	public TableViewContext(String spaceKey) {
		this.spaceKey = spaceKey;
		// Starts empty. addAction appends without checking, so adding EDIT twice lists it twice.
		this.actions = new ArrayList<Action>();
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public List<Action> getActions() {
		return actions;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean isPreview) {
		this.preview = isPreview;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}
	
	public AbstractPage getPage() {
		return this.page;
	}
	
	public boolean isReadOnly() {
		// Preview alone makes the view read-only, even when readOnly is false.
		return readOnly || preview;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public enum Action {
		/**
		 * Captions are looked up once, when the enum class initializes, and stay fixed after that.
		 */
		EDIT("edit",ConfluenceActionSupport.getTextStatic("adhoclists.edit")), 
		DELETE("delete",ConfluenceActionSupport.getTextStatic("adhoclists.delete")),
		/**
		 * COPY has the same name as EDIT, "edit", so code keyed on getName cannot tell the two
		 * apart; only the caption differs.
		 */
		COPY("edit",ConfluenceActionSupport.getTextStatic("adhoclists.copy"));
		
		private String name;
		private String caption;
		
		private Action(String name,String caption) {
			this.name = name;
			this.caption = caption;
		}
		
		public String getName() {
			return name;
		}
		
		public String getCaption() {
			return caption;
		}
	}
}
