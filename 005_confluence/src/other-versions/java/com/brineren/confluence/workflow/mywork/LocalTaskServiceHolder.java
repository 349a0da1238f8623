/*
 * Carries a LocalTaskService that cannot be null. The constructor throws NullPointerException with
 * the message "localTaskService" on null, and the getter returns the service typed as Object.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.LocalTaskService;
import com.google.common.base.Preconditions;

public class LocalTaskServiceHolder {

    private final LocalTaskService localTaskService;

    public LocalTaskServiceHolder(LocalTaskService localTaskService){
    	this.localTaskService = Preconditions.checkNotNull(localTaskService,"localTaskService");
    }

    public Object getLocalTaskService(){
    	return localTaskService;
    }
}
