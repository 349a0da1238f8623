// Stand-in for the host type com.atlassian.confluence.pages.templates.PageTemplate: a page template (global, or of a
// space) with its storage-format content, description and labels.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.labels.Labelling;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PageTemplate extends ConfluenceEntityObject implements Labelable {
    private String name;
    private String description;
    private String content;
    private Space space;
    /**
     * The body type stays XHTML in this stub, which has no setter for it, unlike Confluence's
     * PageTemplate, where the body type can be set.
     */
    private com.atlassian.confluence.core.BodyType bodyType = com.atlassian.confluence.core.BodyType.XHTML;
    private final List<Labelling> labellings = new ArrayList<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getTitle() { return name; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getContent() { return content; }

    /** The format of the content: storage (XHTML, the default) or wiki markup. */
    public com.atlassian.confluence.core.BodyType getBodyType() { return bodyType; }

    public void setContent(String content) { this.content = content; }

    public Space getSpace() { return space; }

    public void setSpace(Space space) { this.space = space; }

    public List<Labelling> getLabellings() { return labellings; }

    public List<Label> getLabels() { return labellings.stream().map(Labelling::getLabel).collect(Collectors.toList()); }
}
