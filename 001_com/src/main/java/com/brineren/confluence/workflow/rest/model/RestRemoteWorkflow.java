/*
 * Describes one workflow offered by a remote repository: its id, name, version, body, chart and
 * workflow links, and the categories it belongs to. It also carries three flags recording whether
 * the workflow is already imported at global, space or page scope. Identity and content are set
 * only through the full constructor or by field-level deserialization. Description and the import
 * flags have setters, so they can be adjusted after construction. hasCategory checks a category id
 * against the category list.
 */
package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestRemoteWorkflow {

    private String id;
    private String name;
    private String description;
    private int version;
    private String body;
    private String chartUrl;
    private String workflowUrl;
    private List<RestRemoteWorkflowCategory> categories;
    /**
     * Neither constructor sets the three import flags. They stay false until a setter is called.
     */
    private boolean isImportedInGlobal;
    private boolean isImportedInPage;
    private boolean isImportedInSpace;

    /**
     * The no-argument constructor is for deserializers, which fill the fields directly because the
     * access type is FIELD.
     */
    public RestRemoteWorkflow() {
    }

    public RestRemoteWorkflow(String id, String name, String description, int version, String body, String chartUrl,
                              String workflowUrl, List<RestRemoteWorkflowCategory> categories) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.body = body;
        this.chartUrl = chartUrl;
        this.workflowUrl = workflowUrl;
        this.categories = categories;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public String getBody() {
        return body;
    }

    public String getChartUrl() {
        return chartUrl;
    }

    public String getWorkflowUrl() {
        return workflowUrl;
    }

    public List<RestRemoteWorkflowCategory> getCategories() {
        return categories;
    }

    /**
     * Walks the categories in order and returns true at the first one whose id equals the
     * argument, so matching is exact and case-sensitive. An empty list gives false. The list
     * itself has to be set, as the full constructor does.
     */
    public boolean hasCategory(String category) {
        for (RestRemoteWorkflowCategory workflowCategory : categories) {
            if (workflowCategory.getId().equals(category)) {
                return true;
            }
        }

        return false;
    }

    public boolean isImportedInGlobal() {
        return isImportedInGlobal;
    }

    public void setImportedInGlobal(boolean importedInGlobal) {
        isImportedInGlobal = importedInGlobal;
    }

    public boolean isImportedInPage() {
        return isImportedInPage;
    }

    public void setImportedInPage(boolean importedInPage) {
        isImportedInPage = importedInPage;
    }

    public boolean isImportedInSpace() {
        return isImportedInSpace;
    }

    public void setImportedInSpace(boolean importedInSpace) {
        isImportedInSpace = importedInSpace;
    }
}
