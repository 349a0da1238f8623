/*
 * Reads a long content property of an attachment, giving 0 when the attachment has no properties
 * object or the key is unset.
 */
package com.brineren.confluence.workflow.compatibility;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.pages.Attachment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentIdHelper57 {

  private static final Logger log = LoggerFactory.getLogger(AttachmentIdHelper57.class);

  public static long getAttachmentLongProperty(Attachment attachment, String key) {
    ContentProperties contentProperties = null;
    try {
      contentProperties = attachment.getProperties();
      if (null == contentProperties) {
        return 0;
      }
      return contentProperties.getLongProperty(key, 0);
    } catch (Exception ex) {
      log.debug(
          "Error getting the long property for the attachment: "
              + attachment.getId()
              + "...retrying...");
    }
    // After a failure, a null properties object means getProperties itself threw, and 0 is
    // returned. Otherwise the read is tried once more, and a second exception reaches the caller.
    if (null == contentProperties) {
      return 0;
    }
    return contentProperties.getLongProperty(key, 0);
  }
}
