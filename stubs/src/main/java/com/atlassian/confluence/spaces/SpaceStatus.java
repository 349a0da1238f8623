// Stand-in for the host type com.atlassian.confluence.spaces.SpaceStatus: current or archived space.
package com.atlassian.confluence.spaces;

public enum SpaceStatus {
    CURRENT, ARCHIVED
}
