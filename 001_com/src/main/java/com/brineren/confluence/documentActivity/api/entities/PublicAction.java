/*
 * Public API form of an action: its type, actors and details, with Lombok generating accessors and
 * constructors. Each Jackson annotation appears twice, once for the fasterxml library and once for
 * the older codehaus one, so both read fields directly and handle the interface-typed lists. List
 * elements are written as PublicActor and PublicActionDetail with a class-name type property, and
 * input without that property falls back to the same classes.
 */
package com.brineren.confluence.documentActivity.api.entities;

import com.brineren.workflow.model.document.activity.Action;
import com.brineren.workflow.model.document.activity.ActionDetail;
import com.brineren.workflow.model.document.activity.Actor;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@org.codehaus.jackson.annotate.JsonAutoDetect(fieldVisibility = org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PublicAction implements Action {

	private PublicActionType actionType;

	/**
	 * Each actor is written with its class name as a type property; input without one becomes a
	 * PublicActor.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = PublicActor.class)
	@JsonSerialize(contentAs = PublicActor.class)
	@org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.CLASS, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, defaultImpl = PublicActor.class)
	@org.codehaus.jackson.map.annotate.JsonSerialize(contentAs = PublicActor.class)
	private List<Actor> actors;

	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = PublicActionDetail.class)
	@JsonSerialize(contentAs = PublicActionDetail.class)
	@org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.CLASS, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, defaultImpl = PublicActionDetail.class)
	@org.codehaus.jackson.map.annotate.JsonSerialize(contentAs = PublicActionDetail.class)
	private List<ActionDetail> actionDetails;

	/**
	 * An explicit setter, so Lombok generates none, and the type hint also applies when the list
	 * is set during deserialization.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = PublicActor.class)
	public void setActors(List<Actor> actors){
		this.actors = actors;
	}

	/**
	 * Same pattern as setActors, for detail elements.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, defaultImpl = PublicActionDetail.class)
	public void setActionDetails(List<ActionDetail> actionDetails){
		this.actionDetails = actionDetails;
	}

}
