/*
 * One detail of an activity as other plug-ins see it: key, type string, value and participating
 * users. Both the Jackson 2 and the codehaus Jackson annotation let either library read and write
 * the private fields directly.
 */
package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.ActionDetail;
import com.brineren.workflow.model.document.activity.Actor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One detail of a public action; the type is its stored string, e.g. "approvalName".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Data
@NoArgsConstructor
public class PublicActionDetail implements ActionDetail {
	private String key;
	private String type;
	private String value;
	private List<Actor> participants;
}
