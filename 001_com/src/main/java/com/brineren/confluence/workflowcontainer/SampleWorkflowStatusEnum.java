/*
 * The three states a sample workflow can be set to.
 */
package com.brineren.confluence.workflowcontainer;

public enum SampleWorkflowStatusEnum {
    ENABLED, DISABLED, REMOVED;

}
