// Stand-in for the host type com.atlassian.confluence.pages.templates.PageTemplateManager: global and space page
// templates kept in memory; their variables are the <at:var at:name="..."/> elements of the storage content.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;
import standin.HostService;
import standin.Site;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@HostService({"pageTemplateManager"})
public class PageTemplateManager {
    private static final Pattern VARIABLE = Pattern.compile("<at:var\\s+at:name=\"([^\"]+)\"[^>]*/>");

    private final Site site;
    private final Map<Long, PageTemplate> templates = new LinkedHashMap<>();

    public PageTemplateManager(Site site) {
        this.site = site;
    }

    public synchronized List<PageTemplate> getGlobalPageTemplates() {
        return templates.values().stream().filter(t -> t.getSpace() == null).collect(Collectors.toList());
    }

    public synchronized List<PageTemplate> getPageTemplates(Space space) {
        return templates.values().stream().filter(t -> t.getSpace() != null && space != null && t.getSpace().getKey().equals(space.getKey()))
                .collect(Collectors.toList());
    }

    /** Stores a new template (the host's site data); oldTemplate, the version it replaces, is not kept. */
    public synchronized void savePageTemplate(PageTemplate template, PageTemplate oldTemplate) {
        if (template.getId() == 0) template.setId(site.nextId());
        templates.put(template.getId(), template);
    }

    public synchronized PageTemplate getPageTemplate(long id) {
        return templates.get(id);
    }

    /** The template of that name in the space, or the global one when space is null. */
    public synchronized PageTemplate getPageTemplate(String name, Space space) {
        String spaceKey = space == null ? null : space.getKey();
        return templates.values().stream()
                .filter(t -> Objects.equals(spaceKey, t.getSpace() == null ? null : t.getSpace().getKey()) && name.equalsIgnoreCase(t.getName()))
                .findFirst().orElse(null);
    }

    public List<StringVariable> getTemplateVariables(PageTemplate template) {
        List<StringVariable> variables = new ArrayList<>();
        Matcher m = VARIABLE.matcher(String.valueOf(template.getContent()));
        while (m.find()) {
            if (variables.stream().noneMatch(v -> v.getName().equals(m.group(1)))) {
                variables.add(new StringVariable(m.group(1), ""));
            }
        }
        return variables;
    }

    /** The template content with each variable replaced by its value (HTML-encoded). */
    public String mergeVariables(PageTemplate template, List<StringVariable> variables, String spaceKey) {
        Map<String, String> values = new LinkedHashMap<>();
        for (StringVariable variable : variables) {
            values.put(variable.getName(), variable.getValue());
        }
        Matcher m = VARIABLE.matcher(String.valueOf(template.getContent()));
        StringBuilder merged = new StringBuilder();
        while (m.find()) {
            String value = values.getOrDefault(m.group(1), "");
            m.appendReplacement(merged, Matcher.quoteReplacement(HtmlUtil.htmlEncode(value == null ? "" : value)));
        }
        m.appendTail(merged);
        return merged.toString();
    }
}
