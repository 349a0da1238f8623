/*
 * Unchecked exception the publishing managers throw for publishing, unpublishing and credential
 * failures, with an optional message and cause.
 */
package com.brineren.confluence.remotepublishing;

public class RemotePublishingException extends RuntimeException {
  public RemotePublishingException() {}

  public RemotePublishingException(String message) {
    super(message);
  }

  public RemotePublishingException(String message,
      Throwable cause) {
    super(message, cause);
  }

  public RemotePublishingException(Throwable cause) {
    super(cause);
  }
}
