/*
 * Holds one string for each of six named outcomes plus an optional RestSelect, and can report
 * whether every one of them is unset.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.StringUtils;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestTransition {
	public String approved;
	public String rejected;
	public String updated;
	public String expired;
	public String submit;
	public String completed;
	public RestSelect select;

	/**
	 * Hidden from both Jackson 2 and Jackson 1, so this getter-like method is not written out as
	 * an "empty" property.
	 */
	@JsonIgnore
	@org.codehaus.jackson.annotate.JsonIgnore
	public boolean isEmpty() {
		// Null, empty and whitespace-only strings all count as blank, so a transition holding only
		// " " values is still empty.
		return StringUtils.isBlank(this.approved) && StringUtils.isBlank(this.rejected)
				&& StringUtils.isBlank(this.updated) && StringUtils.isBlank(this.expired)
				&& StringUtils.isBlank(this.submit) && StringUtils.isBlank(this.completed)
				&& null == this.select;
	}
}
