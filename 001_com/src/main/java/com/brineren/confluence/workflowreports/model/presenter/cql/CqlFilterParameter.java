/*
 * Lists the content-property filters a report can apply. Each constant pairs the field path
 * written into a CQL condition with the path of the same property under the content's expanded
 * metadata. Both paths are fixed at construction and are only read back through the getters.
 */
package com.brineren.confluence.workflowreports.model.presenter.cql;

public enum CqlFilterParameter {

	/**
	 * The user and name constants query a list inside the property (userKeyList or
	 * approvalNameList), while their expanded path points at the whole property.
	 */
	PENDING_APPROVAL_USER(
		"content.property[comalaworkflowspendingapprovers].userKeyList",
		"content.metadata.properties.comalaworkflowspendingapprovers"),
	FINISHED_APPROVAL_USER(
		"content.property[comalaworkflowsfinishedapprovers].userKeyList",
		"content.metadata.properties.comalaworkflowsfinishedapprovers"),
	APPROVED_APPROVAL_NAME(
		"content.property[comalaworkflowsapprovedapprovals].approvalNameList",
		"content.metadata.properties.comalaworkflowsapprovedapprovals"),
	PENDING_APPROVAL_NAME(
		"content.property[comalaworkflowspendingapprovals].approvalNameList",
		"content.metadata.properties.comalaworkflowspendingapprovals"),
	REJECTED_APPROVAL_NAME(
		"content.property[comalaworkflowsrejectedapprovals].approvalNameList",
		"content.metadata.properties.comalaworkflowsrejectedapprovals"),
	PENDING_TASK_USER_NAME(
		"content.property[comalaworkflowstasks].userKeyListContentProperty.userKeyList",
		"content.metadata.properties.comalaworkflowstasks"),
	/**
	 * These three constants read different flags of one workflow property, so they share the same
	 * expanded path.
	 */
	HAS_WORKFLOW(
		"content.property[comalaworkflows].hasWorkflow",
		"content.metadata.properties.comalaworkflows"
	),
	HAS_APPROVAL(
		"content.property[comalaworkflows].hasApprovals",
		"content.metadata.properties.comalaworkflows"
	),
	HAS_TASKS(
		"content.property[comalaworkflows].hasTasks",
		"content.metadata.properties.comalaworkflows"
	);

	private final String cqlField;
	private final String expandedField;

	CqlFilterParameter(String cqlField, String expandedField) {
		this.cqlField = cqlField;
		this.expandedField = expandedField;
	}

	public String getCqlField() {
		return cqlField;
	}

    public String getExpandedField() {
        return expandedField;
    }
}
