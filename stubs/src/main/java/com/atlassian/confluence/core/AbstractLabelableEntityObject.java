// Stand-in for the host type com.atlassian.confluence.core.AbstractLabelableEntityObject: an entity that can
// carry labels (the base of content entities).
package com.atlassian.confluence.core;

import com.atlassian.confluence.labels.Labelable;

public abstract class AbstractLabelableEntityObject extends ConfluenceEntityObject implements Labelable {
}
