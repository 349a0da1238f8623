/*
 * Base for Confluence XHTML transformers that need the whole input as one string. The Reader
 * variant drains the reader into memory and asks shouldApply. It then either calls the String
 * transform or returns the text unchanged, so subclasses supply only the two abstract methods.
 */
package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * A conversion step that reads the whole content and changes it only when shouldApply says so.
 */
public abstract class AbstractTransformer implements Transformer {

    public abstract boolean shouldApply(String content, ConversionContext context);

    public abstract String transform(String content, ConversionContext context) throws XhtmlException;

    @Override
    public String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException {
        String content = read(reader);
        // When shouldApply is false the content passes through untouched, so a skipped step costs
        // only the read.
        return shouldApply(content, conversionContext) ? transform(content, conversionContext) : content;
    }

    private static String read(Reader reader) throws XhtmlException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[4096];
        try {
            for (int n; (n = reader.read(buffer)) != -1; ) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // This override may throw only XhtmlException, so read failures are wrapped with the
            // cause kept.
            throw new XhtmlException(e.getMessage(), e);
        }
        return writer.toString();
    }
}
