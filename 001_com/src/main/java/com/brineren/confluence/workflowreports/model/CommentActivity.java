/*
 * Turns a Confluence comment into an Activity. It uses the last modifier as the author, falling
 * back to a fixed name, the creation date as the date, and the rendered comment body as the
 * activity's comment.
 */
package com.brineren.confluence.workflowreports.model;

import com.atlassian.confluence.pages.Comment;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.util.RenderUtils;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentActivity extends Activity {
  private static final Logger log = LoggerFactory.getLogger(CommentActivity.class);

  public CommentActivity(Comment comment) {
    // A comment with no last modifier is credited to "com.brineren.anonymous". The date is the
    // creation date, not the modification date.
    super(((comment.getLastModifierName() != null) ? comment.getLastModifierName() : "com.brineren.anonymous"),
        comment.getCreationDate());
    // A rendering failure is only logged and leaves the comment unset, so construction still
    // succeeds.
    try {
      setComment(RenderUtils.renderContent(comment, comment.getContainer().toPageContext()));
    } catch (Exception e) {
      log.error("Error rendering comment", e);
    }
  }

  public Map<String, String> getAttributes() {
    // Returns the shared raw empty map, so callers cannot add to it.
    return Collections.EMPTY_MAP;
  }

  public String getActivityKey() {
    return "comment";
  }

  @Override
  public String getActivityId() {
    return "";
  }
}
