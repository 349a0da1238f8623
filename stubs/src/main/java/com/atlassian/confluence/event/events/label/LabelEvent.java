// Stand-in for the host type com.atlassian.confluence.event.events.label.LabelEvent: an event about a label on content.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public abstract class LabelEvent extends ConfluenceEvent {
    private final Label label;
    private final Labelable labelled;

    protected LabelEvent(Label label, Labelable labelled) {
        super(label);
        this.label = label;
        this.labelled = labelled;
    }

    public Label getLabel() { return label; }
    public Labelable getLabelled() { return labelled; }
}
