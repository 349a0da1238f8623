// Stand-in for the host type com.atlassian.confluence.content.render.xhtml.transformers.Transformer:
// a step of the storage/view conversion that turns the content read from the reader into new content.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.Reader;

public interface Transformer {

    String transform(Reader reader, ConversionContext conversionContext) throws XhtmlException;
}
