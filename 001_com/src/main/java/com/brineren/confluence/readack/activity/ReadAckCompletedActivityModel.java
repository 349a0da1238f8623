/*
 * Convenience subtype for an entry whose status is fixed to ACKNOWLEDGED, needing only a timestamp
 * and a version.
 */
package com.brineren.confluence.readack.activity;

import com.brineren.confluence.readack.model.ReadAckStatusType;

public class ReadAckCompletedActivityModel extends ReadAckActivityModel {

    public ReadAckCompletedActivityModel(Long timestamp, Integer version) {
        super(timestamp, ReadAckStatusType.PageStatusType.ACKNOWLEDGED, version);
    }
}
