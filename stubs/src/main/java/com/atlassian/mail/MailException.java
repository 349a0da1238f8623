// Stand-in for the host type com.atlassian.mail.MailException: sending a mail failed.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }

}
