package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.Action;
import com.brineren.workflow.model.document.activity.Activity;
import com.brineren.workflow.model.document.activity.Target;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Activity as other plug-ins see it: the current page as target, public actors and details.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Data
@NoArgsConstructor
public class PublicActivity implements Activity {
	private Target target;
	private long moment;
	private Action action;
}
