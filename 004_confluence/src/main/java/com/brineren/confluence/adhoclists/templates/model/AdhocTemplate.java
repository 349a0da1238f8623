/*
 * Pairs a page template with an ordered, mutable list of named variables whose values a caller
 * fills in before merging. Variables are appended in call order and duplicates are allowed. Each
 * value stays null until it is set.
 */
package com.brineren.confluence.adhoclists.templates.model;

import com.atlassian.confluence.pages.templates.PageTemplate;

import java.util.ArrayList;
import java.util.List;

public class AdhocTemplate
{
  private List<TemplateVariable> variables;
  private PageTemplate pageTemplate;

  public AdhocTemplate(PageTemplate pageTemplate)
  {
    this.pageTemplate = pageTemplate;
    this.variables = new ArrayList();
  }

  public void addVariable(String variableName)
  {
    this.variables.add(new TemplateVariable(variableName));
  }

  public PageTemplate getPageTemplate() {
    return this.pageTemplate;
  }

  /**
   * Returns the live list, so changes made through it affect this template.
   */
  public List<TemplateVariable> getVariables() {
    return this.variables;
  }

  /**
   * Compares names while ignoring case and returns the first match, or null when there is none.
   */
  public TemplateVariable getVariable(String name)
  {
    for (TemplateVariable variable : this.variables) {
      if (variable.getName().equalsIgnoreCase(name))
        return variable;
    }
    return null;
  }

  /**
   * An inner, non-static class, so each instance is tied to the enclosing AdhocTemplate.
   */
  public class TemplateVariable
  {
    private String name;
    private String value;

    public TemplateVariable(String name)
    {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return this.value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
