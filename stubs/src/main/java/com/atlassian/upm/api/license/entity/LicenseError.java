// Stand-in for the host type com.atlassian.upm.api.license.entity.LicenseError: why an app licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, ROLE_UNDEFINED, VERSION_MISMATCH
}
