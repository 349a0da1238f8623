package com.brineren.confluence.workflowcontainer.model;

import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The repository of remote workflows.
 */
public class RemoteWorkflowsRepository extends ArrayList<RemoteWorkflow> {
    private Date date;
    private Date loadTime;
    private Set<RemoteWorkflow.Category> categories;
    private String status;
    private boolean learnMoreEnabled;

    public RemoteWorkflowsRepository(Date date, boolean learnMoreEnabled) {
        this.date = date;
        this.learnMoreEnabled = learnMoreEnabled;
        this.categories = new HashSet<>();
    }

    /**
     * Each workflow's categories are merged into the repository's shared set as it is added.
     */
    @Override
    public boolean add(RemoteWorkflow remoteWorkflow) {
        remoteWorkflow.addCategories(this.categories);
        return super.add(remoteWorkflow);
    }

    /**
     * Track down a remote workflow in the repository
     * @param id the workflow's id
     * @return null if not found
     */
    public RemoteWorkflow get(String id) {
        // Linear scan returning the first match; every stored workflow must have a non-null id.
        for (RemoteWorkflow r : this) {
            if(r.getId().equals(id)) return r;
        }
        return null;
    }

    public ArrayList<RemoteWorkflow> getWorkflows(String category) {
    	// With no category the repository itself is returned, not a copy, so changing the result
    	// changes the repository; a filtered result is a fresh list.
    	if(!TextUtils.stringSet(category)) {
    		return this;
    	}
    	
        ArrayList<RemoteWorkflow> filteredRemoteWorkflows = new ArrayList<>(this);
        Iterator<RemoteWorkflow> iter = filteredRemoteWorkflows.iterator();
        while(iter.hasNext()) {
            RemoteWorkflow nextRemoteWorkflow = iter.next();
            if(!nextRemoteWorkflow.hasCategory(category)) {
                iter.remove();
            }
        }
        return filteredRemoteWorkflows;
    }

    public Set<RemoteWorkflow.Category> getCategories() {
        return categories;
    }

    public Date getDate() {
        return date;
    }

    public Date getLoadTime() {
        return loadTime;
    }

    /**
     * loadTime stays null until this is first called.
     */
    public void refreshLoadTime() {
        this.loadTime = new Date();
    }

    public String getStatus() {
        return status;
    }

    public boolean isLearnMoreEnabled() {
        return learnMoreEnabled;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A copy holding only the workflows of the category (all of them for a blank category), with
     * every category of the repository, its date and status. The repository itself is not changed.
     */
    public RemoteWorkflowsRepository removeIfNotInCategory(String category) {
        RemoteWorkflowsRepository filtered = new RemoteWorkflowsRepository(this.date, this.learnMoreEnabled);
        filtered.categories.addAll(this.categories);
        filtered.status = this.status;
        filtered.loadTime = this.loadTime;
        filtered.addAll(getWorkflows(category));
        return filtered;
    }
}
