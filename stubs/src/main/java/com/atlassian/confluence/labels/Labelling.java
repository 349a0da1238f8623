// Stand-in for the host type com.atlassian.confluence.labels.Labelling: a label put on a piece of content by a user.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class Labelling {
    private final Label label;
    private final Labelable labelable;
    private final ConfluenceUser owningUser;
    private final Date creationDate = new Date();

    public Labelling(Label label, Labelable labelable, ConfluenceUser owningUser) {
        this.label = label;
        this.labelable = labelable;
        this.owningUser = owningUser;
    }

    public Label getLabel() { return label; }
    public Date getCreationDate() { return creationDate; }
}
