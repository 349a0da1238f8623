package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.core.bean.EntityObject;

/**
 * Keeps the workflow-related JSON content properties of pages and blog posts in step with their
 * workflow data. In the default implementation, the update methods return false for anything that
 * is not a page. For a page without workflows, they clear every property instead of updating it.
 */
public interface DataExtractorManager {

    /**
     * Updates comala workflows data properties associated to the content
     *
     * @return true if all the properties have been successfully created or updated, otherwise false.
     */
    boolean updateAllContentProperties(EntityObject content);

    /**
     * Updates the content properties related to the workflow states and users assigned with a specific workflow state
     *
     * @return true if the workflows content properties has been updated, otherwise false.
     */
    boolean updateWorkflowsContentProperties(EntityObject content);

    /**
     * Updates the content properties related to the workflow parameters
     *
     * @return true if the workflow parameters content properties has been updated, otherwise false.
     */
    boolean updateWorkflowParametersContentProperties(EntityObject content);

    /**
     * updates the content properties related to the read confirmations of the content
     *
     * @return true if the read confirmations content properties has been updated, otherwise false.
     */
    boolean updateReadAckContentProperties(EntityObject content);

    /**
     * Updates the tasks content properties.
     *
     * @return true if the tasks content properties has been updated, otherwise false.
     */
    boolean updateTasksContentProperties(EntityObject content);

    /**
     * Removes all the content properties that exists related to the specific content
     *
     * @return true if all the content properties have been removed successfully, otherwise false
     */
    boolean clearAllContentProperties(EntityObject content);

    /**
     * Launch the Data Extractor Population Task for a given Space
     * @param space the space whose pages and blog posts are populated
     * @return the LongRunningTaskId
     */
    LongRunningTaskId launchPopulatorTaskForSpace(final Space space);

    /**
     * Launch the Data Extractor Population Task for all pages in the instance with workflows whose content properties
     * are not populated with the current model version.
     * @return the LongRunningTaskId
     */
    LongRunningTaskId launchPopulatorTaskForNotPopulatedPages();

    /** True while a populator task started by this manager has not completed. */
    boolean isPopulatorTaskRunning();

}
