// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType: what a body
// is rendered for.
package com.atlassian.confluence.content.render.xhtml;

public enum ConversionContextOutputType {
    DISPLAY, PREVIEW, EMAIL, FEED, HTML_EXPORT, PDF, WORD, WYSIWYG;

    public String value() {
        return name().toLowerCase();
    }
}
