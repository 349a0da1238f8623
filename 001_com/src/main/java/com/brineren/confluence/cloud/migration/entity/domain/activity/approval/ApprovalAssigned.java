/*
 * Approval activity for an assignment, storing in assigner the Actor who made it, next to the
 * inherited user.
 */
package com.brineren.confluence.cloud.migration.entity.domain.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

public class ApprovalAssigned extends ApprovalActivity
{
    private Actor assigner;

    public Actor getAssigner()
    {
        return assigner;
    }

    public void setAssigner(Actor assigner)
    {
        this.assigner = assigner;
    }
}
