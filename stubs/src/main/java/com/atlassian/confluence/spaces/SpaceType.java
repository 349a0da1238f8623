// Stand-in for the host type com.atlassian.confluence.spaces.SpaceType: global or personal space.
package com.atlassian.confluence.spaces;

public enum SpaceType {
    GLOBAL, PERSONAL;

    @Override
    public String toString() { return name().toLowerCase(); }
}
