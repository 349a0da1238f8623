/*
 * Converts a whole remote repository into its REST form in two passes. Categories go through
 * RemoteWorkflowCategoryMapper first, then every workflow the repository yields goes through
 * RemoteWorkflowMapper, and both mappers escape the text. The status and the learn-more flag are
 * copied across unchanged.
 */
package com.brineren.confluence.workflow.rest.model.mapper;

import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflow;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowCategory;
import com.brineren.confluence.workflow.rest.model.RestRemoteWorkflowsRepository;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflow;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowCategory;
import com.brineren.confluence.workflowcontainer.model.RemoteWorkflowsRepository;

import java.util.ArrayList;
import java.util.List;

public class RemoteWorkflowsRepositoryMapper {

    public RestRemoteWorkflowsRepository toRest(RemoteWorkflowsRepository remoteWorkflowsRepository) {
        List<RestRemoteWorkflowCategory> remoteWorkflowsRepositoryCategories = new ArrayList<>();
        RemoteWorkflowCategoryMapper remoteWorkflowCategoryMapper = new RemoteWorkflowCategoryMapper();
        for (RemoteWorkflowCategory category : remoteWorkflowsRepository.getCategories()) {
            remoteWorkflowsRepositoryCategories.add(remoteWorkflowCategoryMapper.toRest(category));
        }

        List<RestRemoteWorkflow> remoteWorkflowsRepositoryWorkflows = new ArrayList<>();
        RemoteWorkflowMapper remoteWorkflowMapper = new RemoteWorkflowMapper();
        // The repository is itself iterated to get its workflows, which is separate from
        // getCategories(). The output keeps that iteration order, and an empty repository gives an
        // empty list rather than null.
        for (RemoteWorkflow remoteWorkflow : remoteWorkflowsRepository) {
            remoteWorkflowsRepositoryWorkflows.add(remoteWorkflowMapper.toRest(remoteWorkflow));
        }

        // The constructor takes its arguments in this order: categories, status, learn-more flag,
        // then workflows.
        return new RestRemoteWorkflowsRepository(remoteWorkflowsRepositoryCategories,
                remoteWorkflowsRepository.getStatus(), remoteWorkflowsRepository.isLearnMoreEnabled(), remoteWorkflowsRepositoryWorkflows);
    }
}
