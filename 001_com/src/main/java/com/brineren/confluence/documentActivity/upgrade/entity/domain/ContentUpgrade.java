/*
 * Lombok-generated data holder pairing one content item's id with a Status and a free-form support
 * string.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContentUpgrade {
    private Long contentId;
    private Status status;
    private String support;
}
