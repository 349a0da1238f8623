/*
 * Finds page templates by name in a space, among global templates, or among templates shipped as
 * plugin modules, and turns them into variable holders or merged content. getPageTemplate is the
 * shared lookup behind getTemplateBody and getTemplate. getTemplate produces the AdhocTemplate
 * that mergeTemplateVariables consumes, and the caller is expected to fill in variable values
 * between the two calls. Bundled templates come from enabled PageTemplateModuleDescriptor modules
 * and are searched only after the space and global lookups find nothing.
 */
package com.brineren.confluence.adhoclists.templates;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.adhoclists.templates.model.AdhocTemplate;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAdhocTemplateManager
  implements AdhocTemplateManager
{
  private static final Logger log = LoggerFactory.getLogger(DefaultAdhocTemplateManager.class);

  private PageTemplateManager pageTemplateManager;
  private PluginAccessor pluginAccessor;
  protected SpaceManager spaceManager;
  private EditorConverter editorConverter;

  public DefaultAdhocTemplateManager(PageTemplateManager ptm, PluginAccessor mpm, SpaceManager spaceManager, EditorConverter editorConverter)
  {
    this.pageTemplateManager = ptm;
    this.pluginAccessor = mpm;
    this.spaceManager = spaceManager;
    this.editorConverter = editorConverter;
  }

  /**
   * With no space key this returns the global templates. Otherwise it returns the symmetric
   * difference of the space's templates and the global ones, so a template found in both lists is
   * dropped and any template in just one of them is kept.
   */
  @Override
  public List<PageTemplate> getPageTemplates(String spaceKey)
  {
    List<PageTemplate> templates;
    if (spaceKey == null) {
      templates = this.pageTemplateManager.getGlobalPageTemplates();
    }
    else {
      Space space = this.spaceManager.getSpace(spaceKey);
      templates = this.pageTemplateManager.getPageTemplates(space);

      List<PageTemplate> globalTemplates = this.pageTemplateManager.getGlobalPageTemplates();

      templates = (List)CollectionUtils.disjunction(templates, globalTemplates);
    }
    return templates;
  }

  /**
   * Adds the bundled templates to the listing above. When a space key is given, every template
   * with no space is skipped, which includes those built by PageTemplateModuleDescriptor, so only
   * space templates are named. Without a key, all names are kept, global first and then bundled.
   */
  @Override
  public List<String> getPageTemplateNames(String spaceKey)
  {
    List<String> names = new ArrayList<String>();

    List<PageTemplate> pageTemplates = getPageTemplates(spaceKey);
    pageTemplates.addAll(getBundledTemplates());

    for (PageTemplate template : pageTemplates)
    {
      if ((spaceKey != null) && (template.getSpace() == null)) {
        continue;
      }
      names.add(template.getName());
    }
    return names;
  }

  /**
   * Matches names while ignoring case. Iterables.find throws NoSuchElementException when nothing
   * matches, and the catch turns that, like any other exception, into null.
   */
  private PageTemplate getBundledTemplate(final String name) {
    List<PageTemplate> bundledTemplates = getBundledTemplates();
    try {
      return Iterables.find(bundledTemplates, new Predicate<PageTemplate>()
      {
        @Override
        public boolean apply(PageTemplate input) {
          return input.getName().equalsIgnoreCase(name);
        }
      });
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Lists.transform returns a lazy view, so each element is fetched through getModule when it is
   * read.
   */
  private List<PageTemplate> getBundledTemplates()
  {
    List<PageTemplateModuleDescriptor> descriptors = this.pluginAccessor.getEnabledModuleDescriptorsByClass(PageTemplateModuleDescriptor.class);
    if (descriptors == null) {
      return Collections.EMPTY_LIST;
    }
    return Lists.transform(descriptors, new Function<PageTemplateModuleDescriptor, PageTemplate>()
    {
      @Override
      public PageTemplate apply(PageTemplateModuleDescriptor input)
      {
        return input.getModule();
      }
    });
  }

  /**
   * Returns an empty string both for a blank name and for an unknown template, and logs a warning
   * only in the second case.
   */
  @Override
  public String getTemplateBody(String spaceKey, String templateName)
  {
    if (!TextUtils.stringSet(templateName)) {
      return "";
    }

    PageTemplate template = getPageTemplate(spaceKey, templateName);

    if (template == null) {
      log.warn("template '" + templateName + "' does not exist");
      return "";
    }
    return template.getContent();
  }

  /**
   * Searches the space first, then global templates, then bundled ones. The separate global call
   * is made only when the space is non-null, because with a null space the first call already
   * searched globally. A null name is treated as an empty one.
   */
  @Override
  public PageTemplate getPageTemplate(String spaceKey, String templateName)
  {
    Space space;
    if (spaceKey != null)
      space = this.spaceManager.getSpace(spaceKey);
    else {
      space = null;
    }

    templateName = templateName == null ? "" : templateName;
    PageTemplate template = this.pageTemplateManager.getPageTemplate(templateName, space);
    if ((template == null) && (space != null)) {
      template = this.pageTemplateManager.getPageTemplate(templateName, null);
    }
    if (template == null) {
      template = getBundledTemplate(templateName);
    }
    return template;
  }

  /**
   * Records the template's variable names in the order they are returned, with no values, and
   * casts each one to StringVariable. If reading the variables fails, the error is logged and the
   * wrapper has no variables. Returns null when no template is found.
   */
  @Override
  public AdhocTemplate getTemplate(String spaceKey, String templateName)
  {
    PageTemplate template = getPageTemplate(spaceKey, templateName);
    if (template == null) {
      return null;
    }
    AdhocTemplate adhocTemplate = new AdhocTemplate(template);
    List variables = Collections.EMPTY_LIST;
    try {
      variables = this.pageTemplateManager.getTemplateVariables(template);
    } catch (Exception e) {
      log.error("", e);
    }
    for (Object var : variables) {
      StringVariable v = (StringVariable)var;
      adhocTemplate.addVariable(v.getName());
    }
    return adhocTemplate;
  }

  /**
   * Null or blank values are merged as empty strings. The merged editor-format text is then
   * converted using a context built for the space. An XhtmlException yields an empty string, while
   * other exceptions propagate to the caller.
   */
  @Override
  public String mergeTemplateVariables(AdhocTemplate template, String spaceKey)
  {
    List<StringVariable> variables = new ArrayList(template.getVariables().size());

    for (AdhocTemplate.TemplateVariable templateVariable : template.getVariables())
    {
      String value = templateVariable.getValue();
      if (!TextUtils.stringSet(value)) {
        value = "";
      }
      variables.add(new StringVariable(templateVariable.getName(), value));
    }
    try
    {
      RenderContext pageContext = new PageContext(spaceKey);
      ConversionContext conversionContext = new DefaultConversionContext(pageContext);

      String editorMergeResult = this.pageTemplateManager.mergeVariables(template.getPageTemplate(), variables, spaceKey);
      return this.editorConverter.convert(editorMergeResult, conversionContext);
    } catch (XhtmlException e) {
      log.error("", e);
      log.warn("Something went wrong merging page templates ... returning with empty hands");
    }return "";
  }
}
