/*
 * A user of a public activity, built through the Lombok builder or created empty and filled in;
 * both Jackson annotations let either library serialize its private fields directly.
 */
package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.Actor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user of a public activity.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PublicActor implements Actor {
	private String id;
	private String displayName;
	private String name;
	private String profilePicPath;
}
