/*
 * Holds only public string constants, each a dotted key under the brineren.workflows prefix,
 * covering test limits, snapshots, dashboard pending approvals, onboarding items, read-ack reports
 * and a v2 admin view; it has no behaviour.
 */
package com.brineren.confluence.util;

public class DarkFeatureKeys
{
    public static final String WORKFLOW_MAX_HANDLED_USERS_TEST   = "brineren.workflows.max.users";
    public static final String SNAPSHOTS = "brineren.workflows.snapshots";
    public static final String MAX_GROUP_MEMBERS_TEST = "brineren.workflows.max.group.members.test";
    public static final String DASHBOARD_REPORT_QUERY_PENDING_APPROVALS = "brineren.workflows.dashboard.report.pending.approvals";
    public static final String ONBOARDING_ITEMS_FORCE_SHOW= "brineren.workflows.onboarding.force.show.items";
    public static final String READ_ACK_REPORT_SHOW = "brineren.workflows.readack.report.show";
    public static final String ADMIN_V2 = "brineren.workflows.admin.v2";

}
