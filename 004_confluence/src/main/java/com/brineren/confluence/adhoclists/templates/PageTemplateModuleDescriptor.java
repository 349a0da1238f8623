/*
 * Builds one page template from a plugin module's XML element, for use as a bundled template. init
 * must run before getModule returns anything. The required name attribute, the optional
 * description and labels attributes, and the element's trimmed text become the template's name,
 * description, labels and content. Labels are split on commas and each one is attached through the
 * label manager.
 */
package com.brineren.confluence.adhoclists.templates;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageTemplateModuleDescriptor extends AbstractModuleDescriptor<PageTemplate>
{
  private static final Logger log = LoggerFactory.getLogger(PageTemplateModuleDescriptor.class);
  protected PageTemplate pageTemplate;
  protected final LabelManager labelManager;

  public PageTemplateModuleDescriptor(ModuleFactory moduleFactory, LabelManager lm)
  {
    super(moduleFactory);
    this.labelManager = lm;
  }

  /**
   * Returns null until init has run.
   */
  @Override
  public PageTemplate getModule() {
    return this.pageTemplate;
  }

  @Override
  public void init(@Nonnull Plugin plugin, @Nonnull Element element)
    throws PluginParseException
  {
    // The base descriptor is initialised first, and the template is built only afterwards.
    super.init(plugin, element);

    String templateName = getAttribute(element, "name");
    if (templateName == null) {
      throw new PluginParseException("Need name");
    }

    // The element's text, trimmed, is used as the template content, so leading and trailing
    // whitespace in the XML body is dropped.
    String body = element.getData().toString();

    this.pageTemplate = new PageTemplate();
    this.pageTemplate.setName(templateName);

    this.pageTemplate.setDescription(getAttribute(element, "description"));

    String commaSeparatedLabels = getAttribute(element, "labels");

    this.pageTemplate.setContent(body.trim());

    String[] labelNames = AdhocListsUtils.splitAndTrim(commaSeparatedLabels);
    for (String labelName : labelNames) {
      Label label = new Label(labelName);
      this.labelManager.addLabel(this.pageTemplate, label);
    }
  }

  /**
   * Returns null when the attribute is absent, rather than an empty string.
   */
  private String getAttribute(Element element, String attributeName)
  {
    Attribute attribute = element.attribute(attributeName);
    if (attribute == null) {
      return null;
    }
    return attribute.getValue();
  }
}
