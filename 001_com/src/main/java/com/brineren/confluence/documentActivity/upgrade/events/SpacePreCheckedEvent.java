/*
 * Carries a space key and its counted document activity entries; the upgrade listener stores that
 * count under the space.
 */
package com.brineren.confluence.documentActivity.upgrade.events;

public class SpacePreCheckedEvent {

    private String spaceKey;
    private Long docActivities;
    public SpacePreCheckedEvent(String spaceKey, Long docActivities) {
        this.spaceKey = spaceKey;
        this.docActivities = docActivities;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public Long getDocActivities(){
        return docActivities;
    }
}
