/*
 * Holds assignments; the wildcard return type lets subtypes such as ApprovalAction narrow the
 * list's element type.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface Assignable
{
    List<? extends Assignment> getAssignments();
}
