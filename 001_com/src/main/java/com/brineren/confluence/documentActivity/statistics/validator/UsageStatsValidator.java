package com.brineren.confluence.documentActivity.statistics.validator;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.WorkflowException;

import java.util.List;

/**
 * Used for validating the parameters of the reports
 *
 */
public interface UsageStatsValidator {

    /**
     * Validates the spaces specified. Returns a list of all specified spaces if valid
     * <p>
     * Throws IllegalArgumentException:
     * 1 - if any invalid space key
     * Throws WorkflowException:
     * 1 - if no user is specified
     * 2 - when user is not admin of any specified space - when user is not site-admin when no spaces specified.
     *
     * @param spaceKeys spaces to validate. Pass null/empty to validate global site admin access
     * @return A list of all specified spaces if no exception is thrown, empty list otherwise
     */
    List<Space> validateSpaces(List<String> spaceKeys) throws WorkflowException;

    /**
     * Be sure fromDate < toDate
     *
     * @throws IllegalArgumentException if needed
     */
    void validateDates(Long fromDate, Long toDate) throws IllegalArgumentException;

    /**
     * Check that state is specified
     *
     * @throws IllegalArgumentException if needed
     */
    void validateState(String state) throws IllegalArgumentException;

    /**
     * Check that approvalName is specified
     *
     * @throws IllegalArgumentException if needed
     */
    void validateApprovalName(String approvalName);

    /**
     * Check that assignee is specified and is an actual existing user
     *
     * @throws IllegalArgumentException if needed
     */
    void validateAssignee(String assignee);
}
