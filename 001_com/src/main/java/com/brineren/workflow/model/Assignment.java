/*
 * An Activity assigned to someone, exposing the assignee as one string and a deprecated list of
 * user names.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface Assignment extends Activity
{
    @Deprecated
    List<String> getAssigneesUserNames();

    String getAssignee();
}
