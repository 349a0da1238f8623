/*
 * Copies creation and modification metadata from one Confluence entity to another; a non-null
 * publishing date replaces the source dates, while creator and last modifier always come from the
 * source.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.ConfluenceEntityObject;

import java.util.Date;

public class AbstractEntityPublisher {

    protected void copyEntityUpdatedMetadata(ConfluenceEntityObject source, ConfluenceEntityObject destination, Date publishingDate) {
        if (publishingDate != null) {
            destination.setLastModificationDate(publishingDate);
        } else {
            destination.setLastModificationDate(source.getLastModificationDate());
        }
        // The modifier is copied even when the date is overridden, so the destination pairs the
        // source's last editor with the publishing date.
        destination.setLastModifier(source.getLastModifier());
    }

    protected void copyEntityCreatedMetaData(ConfluenceEntityObject source, ConfluenceEntityObject destination, Date publishingDate) {
        if (publishingDate != null) {
            destination.setCreationDate(publishingDate);
        } else {
            destination.setCreationDate(source.getCreationDate());
        }
        destination.setCreator(source.getCreator());
    }
}
