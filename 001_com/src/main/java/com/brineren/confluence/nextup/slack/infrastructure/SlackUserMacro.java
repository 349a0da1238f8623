/*
 * Macro whose body is a Slack message and whose user and subject parameters give the recipients
 * and the header. execute validates the user list and the body on every render. Only in execute
 * mode does it resolve references through the value store, turn recipients into user keys and hand
 * them to SlackNotificationPublisher. Failures are thrown as MacroException outside execute mode
 * and are logged inside it, where the macro then outputs an empty string. The publisher, user
 * accessor and group manager arrive through setters.
 */
package com.brineren.confluence.nextup.slack.infrastructure;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.brineren.confluence.workflow.macros.actions.AbstractActionMacro;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SlackUserMacro extends AbstractActionMacro {

  private static final String PARAM_USER = "user";
  private static final String PARAM_SUBJECT = "subject";

  private SlackNotificationPublisher slackNotificationPublisher;
  @ComponentImport
  private UserAccessor userAccessor;
  @ComponentImport
  private GroupManager groupManager;

  @Override
  protected String getName() {
    return "send-slack-user";
  }

  @Override
  public boolean hasBody() {
    return true;
  }

  /**
   * Validation comes before the execute-mode check, so a bad user or an empty body is already
   * reported when the page renders outside execute mode. In execute mode the render context is
   * cast to PageContext, and any exception there, including a failed cast, is caught and logged.
   */
  public String execute(final Map parameters, final String body, final RenderContext renderContext) throws MacroException {
    try {
      final String userGroupNames = (String) parameters.get(PARAM_USER);
      validateParamUser(userGroupNames);
      validateBody(body);

      if (!inExecuteMode(renderContext)) {
        return "";
      }

      final AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
      final ValueStore valueStore = getValueStore(renderContext);
      notifyUsers((String) parameters.get(PARAM_SUBJECT), body, userGroupNames, page, valueStore);
      return "";
    } catch (final Exception e) {
      if (inExecuteMode(renderContext)) {
        logMessage(renderContext, e);
        return "";
      }
      throw new MacroException(e.getMessage());
    }
  }

  /**
   * Only a non-blank subject has its references replaced; a blank or null subject is passed on
   * unchanged, and the publisher then leaves out the header block. The body is trimmed before its
   * references are replaced.
   */
  private void notifyUsers(final String subject, final String body, final String usernames, final AbstractPage page,
                           final ValueStore valueStore) throws WorkflowException {

    String replacedSubject = subject;

    if (StringUtils.isNotBlank(subject)) {
      replacedSubject = valueStore.replaceReferences(subject.trim());
    }

    final String message = valueStore.replaceReferences(body.trim());
    final String[] userKeys = usersListResolver.getValueAsUserKeys(valueStore, valueStore.getPage(), usernames);

    // An empty result means no entry resolved to a user key, so the macro fails rather than
    // publish a message with no recipients.
    if (userKeys.length == 0) {
      throw new WorkflowUserException("There was a problem resolving the users or groups: [" + usernames + "].");
    }

    // Resolved keys are joined with commas: two keys k1 and k2 become "k1,k2".
    slackNotificationPublisher.publish(replacedSubject, message, String.join(",", userKeys), page);
  }


  /**
   * Entries that start or end with '@' skip the lookup. Every other entry must name an existing
   * group or user, and it fails only when both lookups return null, so a name that matches only a
   * group still passes.
   */
  private void validateParamUser(final String usernames) throws MacroException, EntityException {
    boolean isInvalidGroup;
    boolean isInvalidUser;
    if (StringUtils.isBlank(usernames)) {
      throw new MacroException(PARAM_USER + " must be defined.");
    }

    final String[] users = MiscUtils.splitAndTrim(usernames);
    for (String user : users) {
      if (!user.startsWith("@") && !user.endsWith("@")) {
        isInvalidGroup = groupManager.getGroup(user) == null;
        isInvalidUser = userAccessor.getUserByName(user) == null;

        if (isInvalidUser && isInvalidGroup) {
          throw new MacroException("Invalid user or group " + user);
        }
      }
    }
  }

  private void validateBody(final String body) throws MacroException {
    if (StringUtils.isBlank(body)) {
      throw new MacroException("The body message must be defined.");
    }
  }

  /**
   * Setter injection: until this setter and the two below it are called, the matching fields stay
   * null.
   */
  public void setSlackNotificationPublisher(final SlackNotificationPublisher slackNotificationPublisher) {
    this.slackNotificationPublisher = slackNotificationPublisher;
  }

  public void setUserAccessor(final UserAccessor userAccessor) {
    this.userAccessor = userAccessor;
  }

  public void setGroupManager(final GroupManager groupManager) {
    this.groupManager = groupManager;
  }
}
