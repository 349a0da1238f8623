/*
 * Attachment publishing in two steps: createChangeLists takes the source and destination pages,
 * the page change to fill, the previous manifest and the publishing options; publish later takes
 * that page change with both space keys, an optional publishing date and a diagram service, and
 * may fail with PublishingException.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.publishing.diagrams.DiagramPublicationService;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.model.PublishingOption;

import java.util.Date;
import java.util.Map;

public interface AttachmentPublisher {
    void createChangeLists(AbstractPage source, AbstractPage destination, AbstractPageChange pageChange,
                    PublishManifest manifest, Map<PublishingOption, Boolean> publishingOptions);

    void publish(AbstractPageChange pageChanges, String sourceSpaceKey, String destinationSpaceKey, Date publishingDate
                    , DiagramPublicationService diagramProcessor) throws PublishingException;
}
