/*
 * Extends a workflow with a translated name and description by passing each field of an existing
 * RestWorkflow to the superclass constructor. Fields are passed by reference, so lists and
 * sections stay shared with the source workflow, and a change made through one shows in the other.
 */
package com.brineren.confluence.workflow.restv2.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestWorkflowTranslation extends RestWorkflow {
	/**
	 * Private, but JAXB still binds it because of field access; Jackson reaches it through the
	 * getter below.
	 */
	private String nameTranslation;
	private String descriptionTranslation;

	/**
	 * restWorkflow must not be null, or the first field read throws NullPointerException. The two
	 * translation strings are stored without any check.
	 */
	public RestWorkflowTranslation(RestWorkflow restWorkflow, String nameTranslation, String descriptionTranslation) {
		super(
				restWorkflow.key,
				restWorkflow.name,
				restWorkflow.description,
				restWorkflow.blueprintKey,
				restWorkflow.css,
				restWorkflow.active,
				restWorkflow.adhoc,
				restWorkflow.adminUsers,
				restWorkflow.displayProgressTracker,
				restWorkflow.updateStatus,
				restWorkflow.hideStatus,
				restWorkflow.hideStates,
				restWorkflow.tip,
				restWorkflow.taskMode,
				restWorkflow.contentTypes,
				restWorkflow.labels,
				restWorkflow.stickyLabels,
				restWorkflow.invertLabels,
				restWorkflow.pageHeader,
				restWorkflow.pageFooter,
				restWorkflow.instructions,
				restWorkflow.parameters,
				restWorkflow.states,
				restWorkflow.readAck,
				restWorkflow.triggers,
				restWorkflow.blobTriggers,
				restWorkflow.pageReadConfirmation
		);

		this.nameTranslation = nameTranslation;
		this.descriptionTranslation = descriptionTranslation;
	}

	public String getNameTranslation() {
		return nameTranslation;
	}

	public String getDescriptionTranslation() {
		return descriptionTranslation;
	}
}
