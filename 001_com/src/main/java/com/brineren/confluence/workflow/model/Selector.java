/*
 * Describes who may approve under one approval name: a comma-separated user list, a selection type
 * and a minimum count kept as text. The type constants pick between anyone approving, picking one
 * user, picking one or more, and all listed users approving. Equality and hashing use only
 * caption, type and users.
 */
package com.brineren.confluence.workflow.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * There's a label to be used for this selector
 * It defines a comma separated list of user names
 * The type defines the type of the selection: select one from a list, all members must approve / select multiple but minimum 1
 */
public class Selector implements Serializable {
	
	public final static int ANY_CANAPPROVE = 0;
	public final static int ONE_CANAPPROVE = 1;
	public final static int ONE_OR_MANY_CANAPPROVE = 2;
	public final static int ALL_MUSTAPPROVE = 3;

	/**
	 * Empty user list, type ANY_CANAPPROVE and minimum "0"; the two-argument constructor instead
	 * defaults the minimum to "1".
	 */
	public final static Selector DEFAULT_SELECTOR = new Selector("", 0, "0");

	private String approvalName;
	private String caption;
	private String hint;
	private String users;
	private String minimum;
	private int type;

	public Selector(String users, int type) {
		this (users, type, "1");
	}

	public Selector(String users, int type, String minimum) {
		this.users = users;
		this.type = type;
		this.minimum = minimum;
	}

	public String getApprovalName() {
		return approvalName;
	}

	public void setApprovalName(String approvalName) {
		this.approvalName = approvalName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * A numeric value is stored only when its integer part is above zero, so "2.5" is stored,
	 * while "0" or "-1" leave the previous minimum; non-numeric text is stored unchanged.
	 */
	public void setMinimum(String minimum) {
		try {
			int minimumNumerical = Double.valueOf(minimum).intValue();
			if (minimumNumerical > 0)
				this.minimum = minimum;
		} catch (NumberFormatException e) {
			this.minimum = minimum;
		}
	}

	public String getCaption() {
		return caption;
	}
	
	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getUsers() {
		return users;
	}
	
	public String[] getUsersAsArray() {
		// No trimming is done, and an empty user string yields a single empty name.
		return users.split(",");
	}

	public boolean isAnyCanApprove() {
		return this.type == ANY_CANAPPROVE;
	}

	public boolean isSelectMultiple() {
		return this.type == ONE_OR_MANY_CANAPPROVE;
	}

	public boolean isSelectOne() {
		return this.type == ONE_CANAPPROVE;
	}
	
	public boolean isAllMustApprove () {
		return this.type == ALL_MUSTAPPROVE;
	}

	public int getType() {
		return type;
	}
	
	public String getMinimum() {
		return minimum;
	}

	public boolean isSelection() {
		// True only for the two types where a user is picked from the list.
		return type == ONE_CANAPPROVE || type == ONE_OR_MANY_CANAPPROVE;
	}

	public String toString() {
		return ToStringBuilder.reflectionToString (this);
	}
	
	public boolean equals (Object o) {
		if (o != null && o instanceof Selector) {
			Selector s = (Selector) o;
			// Approval name, hint and minimum are ignored, so selectors differing only in those
			// are equal.
			return (caption == s.caption || (caption != null && caption.equals(s.caption)))
					&& type == s.type
					&& (users == s.users || (users != null && users.equals(s.users)));
		}
		return false;
	}

	/**
	 * Combines the same three fields as equals, with null counted as 0, so equal selectors hash
	 * alike.
	 */
	public int hashCode () {
		int h = caption == null ? 0 : caption.hashCode();
		h = 31 * h + type;
		return 31 * h + (users == null ? 0 : users.hashCode());
	}
}
