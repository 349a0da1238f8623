// Stand-in for the host type com.atlassian.confluence.labels.ParsedLabelName: a label name split into namespace prefix and name.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.user.ConfluenceUser;

public class ParsedLabelName {
    private final String name;
    private final String prefix;
    private final ConfluenceUser owner;

    public ParsedLabelName(String name, String prefix, ConfluenceUser owner) {
        this.name = name;
        this.prefix = prefix;
        this.owner = owner;
    }

    public String getName() { return name; }
    public String getPrefix() { return prefix; }

    public Label toLabel() {
        Namespace ns = prefix == null ? Namespace.GLOBAL : Namespace.getNamespace(prefix);
        return new Label(name, ns, ns == Namespace.PERSONAL ? owner : null);
    }
}
