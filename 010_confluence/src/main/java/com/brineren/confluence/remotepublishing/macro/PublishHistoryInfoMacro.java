/*
 * Renders one fact from a page's latest publish history as plain text: the publish date or the
 * remote page title, chosen by the macro's first unnamed parameter. It only looks anything up when
 * rendered in a page context whose entity is a page. Otherwise, or when the lookup finds no
 * history, it returns an empty string. The history manager must be injected through its setter
 * before the macro renders.
 */
package com.brineren.confluence.remotepublishing.macro;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.remotepublishing.PublishHistoryManager;
import com.brineren.confluence.remotepublishing.model.PublishHistoryInfo;

import java.util.Map;

import org.apache.log4j.Logger;

public class PublishHistoryInfoMacro extends AbstractRemotePublishingNoBodyBaseMacro
{
  private static final Logger log = Logger.getLogger(PublishHistoryInfoMacro.class);
  private static final String PUBLISH_DATE_INFO_PARAM = "publishDate";
  private static final String TITLE_INFO_PARAM = "title";
  private PublishHistoryManager publishHistoryManager;
  
  public String doExecute(Map params, RenderContext renderContext) throws MacroException
  {
    if (renderContext instanceof PageContext)
    {
      PageContext pageContext = (PageContext) renderContext;
      ContentEntityObject ceo = pageContext.getEntity(); 
      if (ceo instanceof AbstractPage)
      {
        AbstractPage page = (AbstractPage) ceo;
        // A null result means no history was found, and the method falls through to the empty
        // output.
        PublishHistoryInfo publishHistoryInfo = publishHistoryManager.getLatestPublishHistoryInfo(page, "");
        if (publishHistoryInfo != null)
        {
          // The first positional macro argument is stored under key "0". A missing argument gives
          // null, which matches neither constant and ends in the MacroException below.
          String infoParam = (String)params.get("0");
          if (PUBLISH_DATE_INFO_PARAM.equals(infoParam))
          {
            // Uses the value's own toString output, with no formatting applied.
            return publishHistoryInfo.getPublishDate().toString();
          }
          else
          if (TITLE_INFO_PARAM.equals(infoParam))
          {
            return publishHistoryInfo.getRemotePageManifest().getTitle();
          }
          else
          {
            throw new MacroException("Unknown Information type: " + infoParam);
          }
        }
      }
    }
    return "";
  }

  protected Logger getLogger()
  {
    return log;
  }
  
  public void setPublishHistoryManager(PublishHistoryManager publishHistoryManager)
  {
    this.publishHistoryManager = publishHistoryManager;
  }
}
