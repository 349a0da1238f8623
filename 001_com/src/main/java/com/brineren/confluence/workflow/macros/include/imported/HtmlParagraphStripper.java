package com.brineren.confluence.workflow.macros.include.imported;

import javax.xml.stream.XMLStreamException;

/**
 * Unwraps a body that is one paragraph, so that it can be included inline.
 */
public class HtmlParagraphStripper {

    public String stripFirstParagraph(String body) throws XMLStreamException {
        if (body == null) return null;
        String trimmed = body.trim();
        if (trimmed.startsWith("<p>") && trimmed.endsWith("</p>") && trimmed.indexOf("<p", 1) < 0) {
            return trimmed.substring(3, trimmed.length() - 4);
        }
        return body;
    }
}
