/*
 * Names one version of an attachment by its string id and an integer version.
 */
package com.brineren.workflow.model;

public interface AttachmentVersion
{
    String getAttachmentId();

    int getVersion();
}
