/*
 * Collects key/value pairs from the "details" macros in a content object's body and returns them
 * as a list that can also be looked up by key. getValues builds one conversion context from the
 * page and has XhtmlContent pass each macro definition to a DetailsMacroBodyHandler, which gathers
 * the pairs. It then copies them into AtlassianMetadataValues. Any exception is logged rather than
 * thrown, and whatever was added before the failure is returned, possibly an empty list.
 */
package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.HtmlToXmlConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.util.PairType;
import com.brineren.confluence.metadata.MetadataAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AtlassianMetadataAccessor implements MetadataAccessor {
    private static final Logger log = Logger.getLogger(AtlassianMetadataAccessor.class);

    private HtmlToXmlConverter htmlToXmlConverter;
    private XhtmlContent xhtmlContent;

    public AtlassianMetadataAccessor(HtmlToXmlConverter htmlToXmlConverter, XhtmlContent xhtmlContent) {
        this.htmlToXmlConverter = htmlToXmlConverter;
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public Values getValues(ContentEntityObject ceo) {
        // The same context serves both the macro walk and the handler's storage-to-view
        // conversion, so both render against this page.
        DefaultConversionContext conversionContext = new DefaultConversionContext(ceo.toPageContext());
        DetailsMacroBodyHandler macroBodyHandler = new DetailsMacroBodyHandler(conversionContext, htmlToXmlConverter, xhtmlContent);

        AtlassianMetadataValues properties = new AtlassianMetadataValues();
        try {
            xhtmlContent.handleMacroDefinitions(ceo.getBodyAsString(), conversionContext, macroBodyHandler);
            for (PairType detail : macroBodyHandler.getDetails()) {
                // A null key or value makes toString throw; the catch below then ends the copy
                // with only the earlier pairs kept.
                properties.add(new ValuePair(detail.getKey().toString(), detail.getValue().toString()));
            }
        } catch (Exception e) {
            log.error("error parsing " + ceo, e);
        }

        return properties;
    }

    public class AtlassianMetadataValues extends ArrayList<ValuePair> implements Values {

        /**
         * Mirrors the list for lookups by key. For duplicate keys the list keeps every entry but
         * the map keeps only the last one: adding (Owner, a) then (Owner, b) gives a size of 2,
         * yet get("Owner") returns b.
         */
        Map<String, Object> valuesMap = new HashMap<>();

        @Override
        public boolean add(ValuePair valuePair) {
            valuesMap.put(valuePair.getKey(), valuePair.getValue());

            return super.add(valuePair);
        }

        /**
         * Removal by index or object throws, since it would leave the removed key behind in
         * valuesMap.
         */
        @Override
        public MetadataAccessor.ValuePair remove(int i) {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public boolean remove(Object o) {
            throw new IllegalStateException("Not supported");
        }

        @Override
        public Object get(String key) {
            return valuesMap.get(key);
        }
    }
}
