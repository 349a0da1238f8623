/*
 * Declares the template operations the lists code relies on: listing page templates or their names
 * for a space or globally, fetching a template or its body by name, collecting its variables into
 * an AdhocTemplate, and merging variable values into content.
 */
package com.brineren.confluence.adhoclists.templates;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.brineren.confluence.adhoclists.templates.model.AdhocTemplate;

import java.util.List;

public interface AdhocTemplateManager {

    public List<PageTemplate> getPageTemplates(String spaceKey);

    public List<String> getPageTemplateNames(String spaceKey);

    public String getTemplateBody(String spaceKey, String templateName);

    public PageTemplate getPageTemplate(String spaceKey, String templateName);

    public AdhocTemplate getTemplate(String spaceKey, String templateName);

    public String mergeTemplateVariables(AdhocTemplate template, String spaceKey);
}
