/*
 * Wraps the LocalTaskService obtained through OptionalService in a LocalTaskServiceHolder. Because
 * the holder's constructor checks for null, get() throws if the lookup yields null.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.mywork.service.LocalTaskService;
import com.brineren.confluence.ipc.OptionalService;

public class LocalTaskServiceFactory extends OptionalService<LocalTaskService> {

	public LocalTaskServiceFactory() {
		super(LocalTaskService.class);
	}

	public LocalTaskServiceHolder get(){
		LocalTaskService localTaskService = getService();
		return new LocalTaskServiceHolder(localTaskService);
    }
}
