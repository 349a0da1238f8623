/*
 * Adds the last synchronised source version to page sync data; Lombok-generated equality ignores
 * inherited fields.
 */
package com.brineren.confluence.publishing.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PageSourceSyncData extends PageSyncData {

    private Integer lastSourceSyncVersion;
}
