package com.brineren.confluence.readack.model;

import com.brineren.confluence.readack.model.ReadAckStatusType.UserStatusType;

import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * Criteria of a lookup of read confirmation records. A single value (user key, page id, record id,
 * status) takes precedence over the matching list.
 */
@Data
public class ReadAckSearchCriteria {
    private Long id;
    private List<Long> ids;
    private Long pageId;
    private List<Long> pageIds;
    private Integer pageStateId;
    private String userKey;
    private Collection<String> userKeys;
    private UserStatusType status;
    private List<UserStatusType> statusTypes;
    private String assignmentType;
}
