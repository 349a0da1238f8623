// Stand-in for the host type com.atlassian.confluence.labels.Labelable: something labels can be put on.
package com.atlassian.confluence.labels;

import java.util.List;

public interface Labelable {
    List<Label> getLabels();
}
