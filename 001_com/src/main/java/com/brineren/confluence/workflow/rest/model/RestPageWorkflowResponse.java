package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A workflow stored on pages of a space, with the pages that hold it and its consolidation status.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RestPageWorkflowResponse {

	private String name;
	private String markup;
	private List<RestContent> contents;
	private String status;

	@NoArgsConstructor
	@AllArgsConstructor
	@Data
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RestContent {
		private Long id;
		private String title;
	}
}
