/*
 * Declares checks on whether a target's labels need updating from a source, with overloads for
 * content and labelable entities, and a copy step; all three take a doExactLabelSync flag.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.AbstractLabelableEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;

public interface LabelPublisher
{

    boolean mustUpdateLabels(ContentEntityObject draftPage, ContentEntityObject publicPage, boolean doExactLabelSync);

    boolean mustUpdateLabels(AbstractLabelableEntityObject sourcePage, AbstractLabelableEntityObject targetPage, boolean doExactLabelSync);

    boolean copyLabels(ContentEntityObject sourcePage, ContentEntityObject targetPage, boolean doExactLabelSync);

}
