// Stand-in for the host type com.atlassian.confluence.labels.LabelManager: puts labels on content and takes them off,
// publishing LabelAddEvent/LabelRemoveEvent; finds labels and labelled content.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import standin.HostService;
import standin.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

@HostService({"labelManager"})
public class LabelManager {
    private final Site site;
    private final EventPublisher eventPublisher;
    private final Map<String, Label> labels = new LinkedHashMap<>();

    public LabelManager(Site site, EventPublisher eventPublisher) {
        this.site = site;
        this.eventPublisher = eventPublisher;
    }

    /** 1 when the label was added, 0 when the content had it already. */
    public int addLabel(Labelable labelable, Label label) {
        Label stored = createLabel(label);
        if (labelable.getLabels().contains(stored)) return 0;
        labellings(labelable).add(new Labelling(stored, labelable, AuthenticatedUserThreadLocal.get()));
        eventPublisher.publish(new LabelAddEvent(stored, labelable));
        return 1;
    }

    public void removeLabel(Labelable labelable, Label label) {
        if (labellings(labelable).removeIf(l -> l.getLabel().equals(label))) {
            eventPublisher.publish(new LabelRemoveEvent(label, labelable));
        }
    }

    /** The labellings of content or of a page template. */
    private static List<Labelling> labellings(Labelable labelable) {
        return labelable instanceof com.atlassian.confluence.pages.templates.PageTemplate
                ? ((com.atlassian.confluence.pages.templates.PageTemplate) labelable).getLabellings()
                : ((ContentEntityObject) labelable).getLabellings();
    }

    public void removeLabels(Labelable labelable, List<Label> toRemove) { new ArrayList<>(toRemove).forEach(l -> removeLabel(labelable, l)); }

    public synchronized Label createLabel(Label label) {
        return labels.computeIfAbsent(label.toString() + "/" + label.getOwner(), k -> {
            label.setId(site.nextId());
            return label;
        });
    }

    /** The label of that name ("name" or "prefix:name"), when it was ever used. */
    public synchronized Label getLabel(String labelName) {
        ParsedLabelName parsed = LabelParser.parse(labelName, AuthenticatedUserThreadLocal.get());
        return parsed == null ? null : getLabel(parsed.toLabel());
    }

    public synchronized Label getLabel(Label label) {
        return labels.values().stream().filter(l -> l.equals(label)).findFirst().orElse(null);
    }

    public synchronized Label getLabel(long id) { return labels.values().stream().filter(l -> l.getId() == id).findFirst().orElse(null); }

    /** Labels used in the space with their counts, the most used first. */
    public List<com.atlassian.confluence.labels.persistence.dao.LabelSearchResult> getMostPopularLabelsInSpace(String spaceKey, int maxResults) {
        Map<Label, Long> counts = site.all(AbstractPage.class).stream()
                .filter(p -> p.isLatestVersion() && p.isCurrent() && Objects.equals(spaceKey, p.getSpaceKey()))
                .flatMap(p -> p.getLabels().stream()).collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));
        return counts.entrySet().stream().sorted(Map.Entry.<Label, Long>comparingByValue().reversed()).limit(maxResults)
                .map(e -> new com.atlassian.confluence.labels.persistence.dao.LabelSearchResult(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /** Spaces whose space description carries the label (spaces labelled by category, e.g. team:). */
    public List<Space> getSpacesWithLabel(Label label) {
        return site.spaces().stream().filter(s -> spaceLabels.getOrDefault(s.getKey(), List.of()).contains(label)).collect(Collectors.toList());
    }

    private final Map<String, List<Label>> spaceLabels = new LinkedHashMap<>();

    public void addLabel(Space space, Label label) { spaceLabels.computeIfAbsent(space.getKey(), k -> new ArrayList<>()).add(createLabel(label)); }

    public synchronized Collection<Label> getLabels() { return new ArrayList<>(labels.values()); }

}
