/*
 * Flat XML form of one change; type selects which fields apply, and the attachment fields are
 * unused for page changes.
 */
package com.brineren.confluence.publishing.reports.model;

public class PublishingReportChangeDTO {
  public String type;

  public String userName;
  public String displayName;
  public String userPicture;
  public String date;

  // Attachment related
  public String attachmentName;
  public int attachmentVersion;
}
