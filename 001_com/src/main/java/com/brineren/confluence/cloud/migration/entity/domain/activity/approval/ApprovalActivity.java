/*
 * Base for approval activities, adding the acting user as an Actor and an approval string;
 * ApprovalApproved, ApprovalRejected, ApprovalAssigned and ApprovalUnassigned extend it.
 */
package com.brineren.confluence.cloud.migration.entity.domain.activity.approval;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

public class ApprovalActivity extends Activity
{
    private Actor user;
    /**
     * The approval value is a plain string; nothing here checks it.
     */
    private String approval;

    public Actor getUser()
    {
        return user;
    }

    public String getApproval()
    {
        return approval;
    }

    public void setUser(Actor user)
    {
        this.user = user;
    }

    public void setApproval(String approval)
    {
        this.approval = approval;
    }
}
