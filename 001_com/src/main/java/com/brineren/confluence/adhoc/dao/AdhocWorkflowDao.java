/*
 * Declares persistence operations for workflow markup at three levels: a body attached to a single
 * page, named templates within a space, and production workflows addressed by a key. Templates can
 * be linked to spaces and to labels, and each link can be queried from either side. Templates also
 * carry an active flag, a sample flag, a separate backup copy and a per-markup consolidation
 * status. Unique-name helpers return a name that callers can use before storing a body.
 */
package com.brineren.confluence.adhoc.dao;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.List;

public interface AdhocWorkflowDao {
	
	void setWorkflowBody(AbstractPage page, String rawWorkflow);
	
	void removeWorkflowBody(AbstractPage page);
	
	String getWorkflowBody(AbstractPage page);
	
	List<String> getWorkflowTemplatesNames(String spaceKey);
	
	String getWorkflowTemplateBody(String spaceKey, String workflowTemplateName);
	
	void setWorkflowTemplateBody(String spaceKey, String workflowTemplateName, String body);

	boolean isGlobalWorkflowTemplateActive(String spaceKey, String workflowTemplateName);

	void setGlobalWorkflowTemplateActive(String spaceKey, String workflowTemplateName, boolean active);

	void removeProductionWorkflow(String spaceKey, String productionName);

	void setGlobalSampleWorkflow(String name, boolean sample);

	boolean isGlobalSampleWorkflow(String name);

	int getProductionWorkflowsCount();

	String createUniqueWorkflowTemplateName(String spaceKey, String name);
	
	String createUniqueProductionWorkflowName(String spaceKey, String name);

	List<String> getProductionWorkflowsKeys(String spaceKey);

	/**
	 * Production workflows are looked up by a key rather than by space key, and
	 * getProductionWorkflowsKeys lists those keys for a space.
	 */
	String getProductionWorkflowBody(String key, String workflowName);

	void setProductionWorkflowBody(String key, String workflowName, String body);

	boolean isProductionWorkflowActive(String key, String productionName);

	void setProductionWorkflowActive(String key, String productionName, boolean active);

	int getProductionWorkflowsVersion(String key);

	/**
	 * Links pair a space key with a template name, and getLinkedSpaces and getLinkedTemplates read
	 * the same pairing from the two ends; label links below follow the same pattern.
	 */
	void setLinkedTemplate(String spaceKey, String workflowTemplate);

	void unlinkTemplate(String spaceKey, String workflowTemplateName);

	List<String> getLinkedSpaces(String workflowTemplateName);

	List<String> getLinkedTemplates(String spaceKey);

	void setSpaceLabelLink(String label, String templateName);

	void unlinkSpaceLabel(String label, String templateName);

	List<String> getLinkedLabels(String templateName);

	List<String> getLinkedLabelTemplates(String label);

	/**
	 * The backup is stored apart from the template body under the same space and name, and it has
	 * its own remove call.
	 */
	void setWorkflowTemplateBackup(String spaceKey, String workflowTemplateName, String workflowMarkup);

	String getWorkflowTemplateBackup(String spaceKey, String workflowTemplateName);

	void removeWorkflowTemplateBackup(String spaceKey, String workflowTemplateName);

	void removeWorkflowTemplate(String spaceKey, String name);

	String getConsolidationStatus(String spaceKey, String markup);

	void setConsolidationStatus(String spaceKey, String markup, String status);

	void removeConsolidationStatus(String spaceKey, String markup);

}
