// Stand-in for the host type com.atlassian.mail.Email: one e-mail (recipient, sender, subject, body, MIME type and
// an optional multipart of inline parts).
package com.atlassian.mail;

import javax.mail.Multipart;

public class Email {
    private String to;
    private String from;
    private String fromName;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private Multipart multipart;

    public Email(String to) {
        this.to = to;
    }

    public String getTo() { return to; }

    public Email setTo(String to) { this.to = to; return this; }

    public String getFrom() { return from; }

    public Email setFrom(String from) { this.from = from; return this; }

    public String getFromName() { return fromName; }

    public Email setFromName(String fromName) { this.fromName = fromName; return this; }

    public String getSubject() { return subject; }

    public Email setSubject(String subject) { this.subject = subject; return this; }

    public String getBody() { return body; }

    public Email setBody(String body) { this.body = body; return this; }

    public String getMimeType() { return mimeType; }

    public Email setMimeType(String mimeType) { this.mimeType = mimeType; return this; }

    public Multipart getMultipart() { return multipart; }

    public Email setMultipart(Multipart multipart) { this.multipart = multipart; return this; }

    @Override
    public String toString() {
        return "Email[to=" + to + ", subject=" + subject + "]";
    }
}
