/*
 * Builds exception messages from text keys through a replaceable static TextRetriever, and can
 * wrap the resolved text in an error-markup template.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class WorkflowUserException extends WorkflowException
{
  public static interface TextRetriever {
     public String getText(String key);

     public String getText(String key, Object[] params);
  }

  public static TextRetriever textRetriever = new TextRetriever() {
    public String getText(String key) {
      return ConfluenceActionSupport.getTextStatic(key);
    }

    public String getText(String key, Object[] params) {
      return ConfluenceActionSupport.getTextStatic(key, params);
    }
  };

  private static final String HTML_KEY = "brineren.awp.designer.error.markup.html";

  public WorkflowUserException(String keyOrText, boolean addErrorHtml)
  {
    // With addErrorHtml, the resolved text becomes the only parameter of the HTML template, so the
    // message is markup around it.
    super(addErrorHtml ? textRetriever.getText(HTML_KEY, new String[] { textRetriever.getText(keyOrText)}) : textRetriever.getText(keyOrText));
  }

  public WorkflowUserException(String key, Object arg0, boolean addErrorHtml)
  {
    super(addErrorHtml ? textRetriever.getText(HTML_KEY, new String[] { textRetriever.getText(key, new Object[]{arg0})}) : textRetriever.getText(key, new Object[]{arg0}));
  }

  public WorkflowUserException(String keyOrText)
  {
    super(textRetriever.getText(keyOrText));
  }

  public WorkflowUserException(String key, Object[] param)
  {
    super(textRetriever.getText(key, param));
  }

  public WorkflowUserException(String key, Object arg0) {
    // Each Object overload packs its arguments into an array and reuses the key-and-params
    // constructor. An argument that is already an Object[] selects that constructor directly.
    this(key, new Object[] {arg0});
  }

  public WorkflowUserException(String key, Object arg0, Object arg1) {
    this(key, new Object[] {arg0, arg1});
  }

  public WorkflowUserException(String key, Object arg0, Object arg1, Object arg2) {
    this(key, new Object[] {arg0, arg1, arg2});
  }

  public WorkflowUserException(Exception e)
  {
    // The cause's message is looked up as a key or text, and the cause itself is not kept.
    this(e.getMessage());
  }

  /**
   * The field is static, so the new retriever applies to every exception built afterwards, on any
   * thread.
   */
  public static void setTextRetriever(TextRetriever textRetriever) {
    WorkflowUserException.textRetriever = textRetriever;
  }
}
