// Stand-in for the host type com.atlassian.confluence.event.events.label.LabelRemoveEvent: a label was removed.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelRemoveEvent extends LabelEvent {
    public LabelRemoveEvent(Label label, Labelable labelled) { super(label, labelled); }
}
