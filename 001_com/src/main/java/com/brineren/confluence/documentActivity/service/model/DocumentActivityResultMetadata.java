/*
 * Describes one result page: whether more activities remain, the timestamp to continue from, and
 * how many activities the page holds.
 */
package com.brineren.confluence.documentActivity.service.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@XmlAccessorType(XmlAccessType.PROPERTY)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentActivityResultMetadata {
    private boolean hasMoreResults;
    /**
     * A Long, so it can be null.
     */
    private Long nextActivityTimestamp;
    private int resultSize;
}
