/*
 * Holds a page template manager together with an editor converter in a small wrapper class. A
 * static viewRenderer is looked up once, when the class loads. If the lookup throws anything,
 * viewRenderer stays null.
 */
package com.brineren.confluence.adhoclists.utils;

import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.sal.api.component.ComponentLocator;

public class CompatibilityUtils4
{
  public static class PageTemplateManagerCompatibilityWrapper
  {
    private final PageTemplateManager pageTemplateManager;
    private final EditorConverter editorConverter;

    public PageTemplateManagerCompatibilityWrapper(PageTemplateManager ptm, EditorConverter converter)
    {
      this.pageTemplateManager = ptm;
      this.editorConverter = converter;
    }
  }

  private static Renderer viewRenderer = null;

  static {
    try {
      // The component is requested by the key "viewRenderer" through the SAL ComponentLocator.
      viewRenderer = (Renderer)ComponentLocator.getComponent(Renderer.class, "viewRenderer");
    } catch (Exception e) {
      viewRenderer = null;
    }
  }
}
