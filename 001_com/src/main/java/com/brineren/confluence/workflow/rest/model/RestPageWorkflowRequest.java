/*
 * A request body naming a workflow, its markup, the content ids it targets and a label. Lombok
 * generates both constructors, the accessors, equals, hashCode and toString.
 */
package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class RestPageWorkflowRequest {

	private String workflowName;
	private String markup;
	private List<Long> contentIds;
	private String label;

}
