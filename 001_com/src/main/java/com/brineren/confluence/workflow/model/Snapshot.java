package com.brineren.confluence.workflow.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored snapshot file of a page version.
 */
@Data
@NoArgsConstructor
public class Snapshot
{
    private String filePath;
    private Long pageId;
    private Date created;
    private String fileName;
}
