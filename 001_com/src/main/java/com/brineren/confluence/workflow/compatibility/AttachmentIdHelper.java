/*
 * Builds, for one page, a map from the IDs stored in each attachment's OLD_ATTACHMENT_ID content
 * property to those attachments' current IDs. Only the latest version of each attachment is read.
 * The property is read through AttachmentIdHelper57, which yields 0 when it is absent.
 */
package com.brineren.confluence.workflow.compatibility;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachmentIdHelper {

  private static final Logger log = LoggerFactory.getLogger(AttachmentIdHelper.class);

  protected static final String ATTACHMENT_OLD_ID_KEY = "OLD_ATTACHMENT_ID";

  protected final AttachmentManager attachmentManager;
  protected final PageManager pageManager;

  public AttachmentIdHelper(
      @ComponentImport AttachmentManager attachmentManager,
      @ComponentImport PageManager pageManager) {
    this.attachmentManager = attachmentManager;
    this.pageManager = pageManager;
  }

  /**
   * return map using old attachment ID as key and new attachment id as value
   */
  public Map<Long, Long> getOldNewAttachmentIds(long pageId) {

    final AbstractPage page = pageManager.getAbstractPage(pageId);

    List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(page);

    Map<Long, Long> oldNewIdMap = new HashMap<>();

    for (Attachment attachment : attachments) {
      long oldId = AttachmentIdHelper57.getAttachmentLongProperty(attachment, ATTACHMENT_OLD_ID_KEY);

      // A value of 0 means no old ID was stored, so such attachments, and any with a negative
      // value, are left out of the map.
      if (oldId > 0) {
        // If two attachments carry the same old ID, the map keeps the one iterated last.
        oldNewIdMap.put(oldId, attachment.getId());
      }
    }

    // The guard keeps the page and map from being turned into a string unless debug logging is on.
    if (log.isDebugEnabled()) {
      log.debug("page: " + page + "      attachment oldNewIdMap: " + oldNewIdMap);
    }
    return oldNewIdMap;
  }
}
