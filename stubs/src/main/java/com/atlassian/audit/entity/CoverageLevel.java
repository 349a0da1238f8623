// Stand-in for the host type com.atlassian.audit.entity.CoverageLevel: how detailed the audit coverage of an
// event is.
package com.atlassian.audit.entity;

public enum CoverageLevel {
    OFF, BASE, ADVANCED, FULL
}
