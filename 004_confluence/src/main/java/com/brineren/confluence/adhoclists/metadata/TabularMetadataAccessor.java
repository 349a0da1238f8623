/*
 * Reads page metadata from tables inside "details" macros in the page body, and isReadOnly reports
 * true. getValue walks every macro definition in the body. For each details macro with a body, it
 * renders the body to view HTML, converts that to XML, parses it with JTidy into a dom4j document
 * and turns the first tbody's rows into key/value pairs with lower-cased keys. Values are the
 * inner HTML of the value cells. The last pair whose key equals the lower-cased requested name
 * wins, and no match gives an empty string. Both collaborators arrive through setters when the
 * private constructor autowires the instance.
 */
package com.brineren.confluence.adhoclists.metadata;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.HtmlToXmlConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.util.PairType;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.tidy.Tidy;

public class TabularMetadataAccessor implements MetadataAccessor {
    private static final Logger log = LoggerFactory.getLogger(TabularMetadataAccessor.class);
    /**
     * The singleton is built during class initialization, so xhtmlContent and htmlToXmlConverter
     * must be injected by that autowiring before getValue runs.
     */
    private static final TabularMetadataAccessor INSTANCE = new TabularMetadataAccessor();
    private XhtmlContent xhtmlContent;
    private HtmlToXmlConverter htmlToXmlConverter;

    private TabularMetadataAccessor() {
        ContainerManager.autowireComponent(this);
    }

    public static TabularMetadataAccessor getInstance() {
        return INSTANCE;
    }

    @Override
    public String getValue(final AbstractPage page, final String valueName) {
        final List<PairType> pairsList = Lists.newArrayList();
        try {
            // Each details macro appends its pairs to the shared list in document order, so a key
            // repeated across macros resolves to the later occurrence.
            xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()), new MacroDefinitionHandler() {
                public void handle(MacroDefinition macroDefinition) {
                    if ("details".equals(macroDefinition.getName())) {
                        String bodyText = macroDefinition.getBodyText();
                        if (TextUtils.stringSet(bodyText)) {
                            // Parse errors in one macro are logged and skipped, so the other
                            // macros still contribute pairs.
                            try {
                                pairsList.addAll(getDetails(
                                        bodyText,
                                        new DefaultConversionContext(page.toPageContext())));
                            } catch (XMLStreamException e) {
                                log.error(e.getMessage());
                            } catch (XhtmlException e) {
                                log.error(e.getMessage());
                            } catch (IOException e) {
                                log.error(e.getMessage());
                            }
                        }
                    }
                }
            });
        } catch (XhtmlException e) {
            // A failure to walk the page body is logged, and matching continues over whatever
            // pairs were already collected.
            log.error(String.format("cannot process page xhtml of %s:%s", page.getSpaceKey(), page.getTitle()));
        }
        List<PairType> matchingPairs = Lists.newArrayList(Iterables.filter(pairsList, new Predicate<PairType>() {
            @Override
            public boolean apply(PairType input) {
                // Both sides are lower-cased, so "Owner" matches a cell reading "OWNER". Keys are
                // compared as untrimmed inner HTML, so a cell holding markup or surrounding
                // whitespace would not equal a plain "owner".
                return input.getKey().equals(valueName.toLowerCase());
            }
        }));

        return matchingPairs.size() > 0 ? (String) matchingPairs.get(matchingPairs.size() - 1).getValue() : "";
    }

    @Override
    public void setValue(AbstractPage page, String valueName, String value) {
        log.error("Tabular Metadata edit not (yet) implemented.");
        throw new RuntimeException("Tabular Metadata edit not (yet) implemented. ");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setHtmlToXmlConverter(HtmlToXmlConverter htmlToXmlConverter) {
        this.htmlToXmlConverter = htmlToXmlConverter;
    }

    private List<PairType> getDetails(String macroBodyXhtml, ConversionContext conversionContext) throws XMLStreamException, XhtmlException, IOException {
        List<PairType> pairTypes = new ArrayList<PairType>();
        String pageHtml = xhtmlContent.convertStorageToView(macroBodyXhtml, conversionContext);
        String xml = htmlToXmlConverter.convert(pageHtml);
        final String macroBodyXhtmlCleaned = "<div>" + xml + "</div>";
        final Document macroBodyDoc = getMacroBodyDocument(macroBodyXhtmlCleaned);
        // Only the first tbody in document order is read, so later tables in the same macro body
        // are ignored.
        Element tableElement = (Element) macroBodyDoc.selectSingleNode("//tbody");
        if (tableElement == null) return pairTypes;
        List<Element> rowElements = tableElement.elements("tr");
        if (rowElements == null) return pairTypes;
        return loadDetailPairsFromTableRows(rowElements, pairTypes);
    }

    /**
     * Handles two layouts. If a row has only th cells, those become the keys, and the next row
     * with td cells supplies the values column by column, after which scanning stops; a header "k1
     * | k2" over "x | y" gives k1=x and k2=y. Otherwise each row is one pair: a th with the first
     * td, or, with no th, the first td as key and the second td (or null) as value.
     */
    private List<PairType> loadDetailPairsFromTableRows(List<Element> rowElements, List<PairType> pairTypes) throws IOException {
        boolean firstRowIsThs = false;
        List<Element> keyElements = Lists.newArrayList();
        List<Element> valueElements = Lists.newArrayList();
        for (Element rowElem : rowElements) {
            List<Element> tds = rowElem.elements("td");
            List<Element> ths = rowElem.elements("th");
            if (tds.isEmpty()) {
                if (!ths.isEmpty()) {
                    keyElements = Lists.newArrayList(ths);
                    firstRowIsThs = true;
                }
                // A row with no td cells is skipped after its th cells, if any, are taken as keys,
                // so a later header-only row replaces all earlier keys.
                continue;
            }
            if (firstRowIsThs) {
                valueElements = Lists.newArrayList(tds);
                break;
            }
            if(!ths.isEmpty()) {
                keyElements.add(ths.get(0));
                valueElements.add(tds.get(0));
                continue;
            }
            keyElements.add(tds.get(0));
            valueElements.add(tds.size() > 1 ? tds.get(1) : null);
        }
        for (int i = 0; i < keyElements.size(); i++) {
            Element keyElement = keyElements.get(i);
            // A key without a matching value cell gets null and so an empty value; value cells
            // beyond the key count are ignored.
            Element valueElement = valueElements.size() > i ? valueElements.get(i) : null;
            pairTypes.add(new PairType(getInnerHtml(keyElement).toLowerCase(), getInnerHtml(valueElement)));
        }
        return pairTypes;
    }

    private String getInnerHtml(Element element) throws IOException {
        if(element == null) return "";
        Writer stringWriter = new StringWriter();
        // Serializes each child node, text and elements alike, so the result keeps inner markup
        // but drops the element's own tag; for example <td>a<b>c</b></td> gives "a<b>c</b>".
        for (Iterator<Node> it = element.nodeIterator(); it.hasNext(); ) {
            Node node = it.next();
            node.write(stringWriter);
        }
        return stringWriter.toString();
    }

    public static final String CHARSET_UTF8 = "UTF-8";

    private Document getMacroBodyDocument(final String macroBodyXhtmlCleaned)
    {
        // Tidy's error output is captured in memory rather than printed, and it is logged as a
        // warning afterwards if it is not empty.
        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
        Tidy tidy = new Tidy();
        tidy.setQuiet(true);
        tidy.setErrout(new PrintWriter(errorStream));
        tidy.setInputEncoding(CHARSET_UTF8);
        try
        {
            return new DOMReader().read(tidy.parseDOM(new ByteArrayInputStream(macroBodyXhtmlCleaned.getBytes(CHARSET_UTF8)), null));
        }
        catch(UnsupportedEncodingException utf8NotSupported)
        {
            log.warn(String.format("Unable to read macro body content. Character set %s not supported.", CHARSET_UTF8), utf8NotSupported);
            return new DOMReader().read(tidy.parseDOM(new ByteArrayInputStream(macroBodyXhtmlCleaned.getBytes()), null));
        }
        finally
        {
            if(log.isWarnEnabled())
            {
                byte[] errorStreamContents = errorStream.toByteArray();
                if(errorStreamContents.length > 0)
                {
                    log.warn(String.format("There were some warnings parsing the specified HTML fragment\n%s", new String(errorStreamContents)));
                }
            }
        }
    }
}
