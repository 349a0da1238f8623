/*
 * Public API form of a page target, a Lombok data class that both Jackson libraries read and write
 * field by field.
 */
package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.Target;
import com.brineren.workflow.model.document.activity.TargetAttachment;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicTarget implements Target {
	private Long targetId;
	private Long targetVersionId;
	/**
	 * A primitive, so it defaults to 0 rather than null when absent.
	 */
	private int targetVersion;
	private String spaceKey;
	private List<TargetAttachment> attachmentList;
}
