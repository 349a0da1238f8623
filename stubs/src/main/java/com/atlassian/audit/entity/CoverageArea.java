// Stand-in for the host type com.atlassian.audit.entity.CoverageArea: which area of the product an audit
// event belongs to.
package com.atlassian.audit.entity;

public enum CoverageArea {
    AUDIT_LOG, ECOSYSTEM, END_USER_ACTIVITY, GLOBAL_CONFIG_AND_ADMINISTRATION, LOCAL_CONFIG_AND_ADMINISTRATION,
    PERMISSIONS, SECURITY, USER_MANAGEMENT
}
