/*
 * Turns a workflow notification into a Slack message request and publishes it on the platform
 * event bus instead of contacting Slack itself. publish drops the request when the page's space
 * has Slack notifications disabled or when isNextupPluginDisabled reports true. Otherwise it
 * builds a Properties payload whose message is a Block Kit JSON array. Before that array is built,
 * the body passes through convertWikiLinkToMarkdown, which loops over containsWikiLinkAtIndex, to
 * find the next bracketed link, and replaceWikiLinkAt, to rewrite it.
 */
package com.brineren.confluence.nextup.slack.infrastructure;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.SlackNotificationConfigManager;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SlackNotificationPublisher implements WorkflowsNotificationPublisher {

  private static final Logger log = LoggerFactory.getLogger(SlackNotificationPublisher.class);
  /**
   * Written as the payload's _emitter value so that listeners of the published event can recognise
   * it as a Slack user-message request; PAYLOAD_VERSION travels alongside it to label the payload
   * layout.
   */
  private static final String CDM_SLACK_USER_EVENT_EMITTER = "com.brineren.confluence.SlackUserMessageRequested";
  private static final String PAYLOAD_VERSION = "user_v1";
  private final EventPublisher eventPublisher;
  private final SlackNotificationConfigManager slackNotificationConfigManager;

  public SlackNotificationPublisher(@ComponentImport final EventPublisher eventPublisher,
                                    final SlackNotificationConfigManager slackNotificationConfigManager) {
    this.eventPublisher = eventPublisher;
    this.slackNotificationConfigManager = slackNotificationConfigManager;
  }

  @Override
  public void publish(final String subject, final String message, final String users, final AbstractPage page) {

    // The space check runs before the plugin check, so a disabled space logs only at debug level
    // while a disabled plugin logs a warning on every call. page must be non-null because its
    // space key is read first.
    if (slackNotificationConfigManager.isDisabledForSpace(page.getSpaceKey())) {
      log.debug("No slack message sent: slack notifications not configured for this space: " + page.getSpaceKey());
      return;
    }
    if (slackNotificationConfigManager.isNextupPluginDisabled()) {
      log.warn("No slack message sent. The slack messages will not being sent until 'Docs+ Slack for Confluence' is enabled.");
      return;
    }

    // Every value must be a String because setProperty is used: users arrives as one
    // comma-separated string of user keys, and page_id is the page's numeric id as text.
    final Properties payload = new Properties();
    payload.setProperty("_emitter", CDM_SLACK_USER_EVENT_EMITTER);
    payload.setProperty("message", generateBlockKit(subject, convertWikiLinkToMarkdown(message)));
    payload.setProperty("users", users);
    payload.setProperty("page_id", String.valueOf(page.getId()));
    payload.setProperty("payload_version", PAYLOAD_VERSION);
    eventPublisher.publish(payload);
  }

  /**
   * Produces a JSON array string of Block Kit blocks: a header block only when subject is not
   * blank, followed by exactly one mrkdwn section block holding the message. With a blank subject
   * the array holds just the section block.
   */
  private String generateBlockKit(final String subject, final String message) {
    final JSONArray jsonBlockKit = new JSONArray();
    if (StringUtils.isNotBlank(subject)) {
      final JSONObject subjectBlock = new JSONObject();
      subjectBlock.put("type", "header")
        .put("text", new JSONObject().put("type", "plain_text").put("text", subject).put("emoji", true));
      jsonBlockKit.put(subjectBlock);
    }

    final JSONObject messageBlock = new JSONObject();
    messageBlock.put("type", "section")
      .put("block_id", "sectionBlockOnlyMrkdwn")
      .put("text", new JSONObject().put("type", "mrkdwn").put("text", message));
    jsonBlockKit.put(messageBlock);


    return jsonBlockKit.toString();
  }


  /**
   * Returns the index of the next '[' at or after i whose text up to the first following ']'
   * contains '|', or -1 if there is none. A bracket pair without '|' is skipped by recursing from
   * the next character; for example, in "[a] [b|u]" the search passes index 0 and returns 4.
   */
  private int containsWikiLinkAtIndex(final String text, final int i) {
    int index = text.indexOf('[', i);
    if (index > -1) {
      int end = text.indexOf(']', index);
      // an unclosed '[' cannot start a wiki link
      if (end == -1) {
        return -1;
      }
      String possibleWikiLink = text.substring(index, end + 1);
      if (!possibleWikiLink.contains("|")) {
        return containsWikiLinkAtIndex(text, index + 1);
      }
    }
    return index;
  }

  private String replaceWikiLinkAt(String text, final int i) {
    String wikiLink = text.substring(i, text.indexOf(']', i + 1) + 1);
    String linkText = text.substring(i + 1, text.indexOf('|', i));
    String url = text.substring(text.indexOf('|', i) + 1, text.indexOf(']', i + 1));
    String markdown = "<" + url + "|" + linkText + ">";
    return text.replace(wikiLink, markdown);
  }

  private String convertWikiLinkToMarkdown(String message) {
    String result = message;
    int index = containsWikiLinkAtIndex(result, 0);
    // Each search resumes one character past where the last link started, a position that now
    // holds the '<' of its rewritten form.
    while (index > -1) {
      result = replaceWikiLinkAt(result, index);
      index = containsWikiLinkAtIndex(result, index + 1);
    }
    return result;
  }

}
