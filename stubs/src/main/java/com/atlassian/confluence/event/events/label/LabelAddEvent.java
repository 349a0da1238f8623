// Stand-in for the host type com.atlassian.confluence.event.events.label.LabelAddEvent: a label was added.
package com.atlassian.confluence.event.events.label;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;

public class LabelAddEvent extends LabelEvent {
    public LabelAddEvent(Label label, Labelable labelled) { super(label, labelled); }
}
