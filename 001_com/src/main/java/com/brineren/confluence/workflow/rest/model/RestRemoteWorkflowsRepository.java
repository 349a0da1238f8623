/*
 * The root response for a remote workflow repository: its categories, the workflows it offers, a
 * status string and a learn-more flag. There are no setters. Fields are filled by the full
 * constructor or, through the no-argument one, by field-level deserialization. Each listed
 * workflow can be matched against a category with its own hasCategory.
 */
package com.brineren.confluence.workflow.rest.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "restRemoteWorkflowsRepository")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestRemoteWorkflowsRepository {

    private List<RestRemoteWorkflowCategory> categories;
    private String status;
    private boolean learnMoreEnabled;
    private List<RestRemoteWorkflow> workflows;

    /**
     * JAXB needs this constructor before it sets the fields directly.
     */
    public RestRemoteWorkflowsRepository() {
    }

    public RestRemoteWorkflowsRepository(List<RestRemoteWorkflowCategory> categories, String status,
                                         boolean learnMoreEnabled, List<RestRemoteWorkflow> workflows) {
        this.categories = categories;
        this.status = status;
        this.learnMoreEnabled = learnMoreEnabled;
        this.workflows = workflows;
    }

    public List<RestRemoteWorkflowCategory> getCategories() {
        return categories;
    }

    public String getStatus() {
        return status;
    }

    public boolean isLearnMoreEnabled() {
        return learnMoreEnabled;
    }

    public List<RestRemoteWorkflow> getWorkflows() {
        return workflows;
    }
}
