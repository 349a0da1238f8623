/*
 * Carries a Message so that a user-facing error can be returned with its type, title, code and
 * closeable flag.
 */
package com.brineren.confluence.workflow;

import com.brineren.confluence.workflow.rest.model.Message;

public class WorkflowCustomMessageException extends WorkflowUserException
{
  private Message message;

  public WorkflowCustomMessageException(Message message) {
    super(message.html);
    this.message = message;
    // super resolves html through the text retriever, so writing getMessage() back replaces a key
    // in the caller's Message with its resolved text.
    this.message.html = getMessage();
  }

  public WorkflowCustomMessageException(Message.MessageType type, String title, String html, boolean closeable, Message.MessageCode code) {
    super(html);
    message = new Message(type.toString(), title, getMessage(), closeable, code);
  }

  public Message getCustomMessage()
  {
    return message;
  }
}
