package com.brineren.confluence.workflowcontainer.remote;

import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

/**
 * Fetches the remote workflow repository and keeps a copy for a while.
 */
public interface RemoteRepositoryProxy
{
    RemoteWorkflowsRepository getRemoteRepository(boolean forceLoad);

    void resetRefreshTime();

    long getRefreshTime();

    RemoteWorkflowsRepository parse(String schema) throws WorkflowException;
}
