package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.ActionType;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Type and subtype of an action by their stored strings, e.g. "task" and "taskCompletion".
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PublicActionType implements ActionType {
	private String type;
	private String subtype;
}
