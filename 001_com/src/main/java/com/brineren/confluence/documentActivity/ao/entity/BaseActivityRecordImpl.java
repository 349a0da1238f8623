/*
 * Holds one activity in plain form before storage: when it happened, who did it, on which page
 * version and space, and its action type and subtype.
 */
package com.brineren.confluence.documentActivity.ao.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Plain activity record, mapped from an Activity before it is stored.
 */
@Data
@NoArgsConstructor
public class BaseActivityRecordImpl implements BaseActivityRecord {
    private String id;
    private Long moment;
    private String actorId;
    private Long pageId;
    private Integer pageVersion;
    /**
     * Never set by the constructor, so null until a setter assigns it.
     */
    private Boolean finalVersion;
    private String targetAttachments;
    private Long stateId;
    private String stateName;
    private String actionType;
    private String actionSubtype;
    private ActivityDetailsRecordEntity[] activityDetails;
    private Long spaceId;
    private String origin;
    private String appVersion;

    /**
     * The primitive moment and pageVersion are boxed into their fields; id, finalVersion, state,
     * attachments, details, origin and appVersion stay null.
     */
    public BaseActivityRecordImpl(long moment, String actorId, Long pageId, int pageVersion, Long spaceId,
                                  String actionType, String actionSubtype) {
        this.moment = moment;
        this.actorId = actorId;
        this.pageId = pageId;
        this.pageVersion = pageVersion;
        this.spaceId = spaceId;
        this.actionType = actionType;
        this.actionSubtype = actionSubtype;
    }

    /**
     * Written by hand because Lombok names the getter of a Boolean field getFinalVersion, while
     * the interface requires isFinalVersion; returns null when unset.
     */
    @Override
    public Boolean isFinalVersion() {
        return finalVersion;
    }
}
