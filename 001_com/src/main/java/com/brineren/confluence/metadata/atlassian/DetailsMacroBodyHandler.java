package com.brineren.confluence.metadata.atlassian;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.HtmlToXmlConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.util.PairType;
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
import java.util.Stack;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.tidy.Tidy;

/**
 * Visited once per macro on a page. It accumulates pairs from all details macros in the order they
 * are handled.
 */
class DetailsMacroBodyHandler implements MacroDefinitionHandler {
    private static final Logger log = LoggerFactory.getLogger(DetailsMacroBodyHandler.class);
    public static final String CHARSET_UTF8 = "UTF-8";

    private final ConversionContext conversionContext;
    private final HtmlToXmlConverter htmlToXmlConverter;
    private final XhtmlContent xhtmlContent;

    private List<PairType> details;

    DetailsMacroBodyHandler(ConversionContext conversionContext, HtmlToXmlConverter htmlToXmlConverter, XhtmlContent xhtmlContent) {
        this.conversionContext = conversionContext;
        this.htmlToXmlConverter = htmlToXmlConverter;
        this.xhtmlContent = xhtmlContent;
        this.details = new ArrayList<>();
    }

    public void handle(MacroDefinition macroDefinition) {
        if (!"details".equals(macroDefinition.getName())) {
            return;
        }

        String bodyText = macroDefinition.getBodyText();
        // A blank body adds no pairs.
        if (StringUtils.isBlank(bodyText)) {
            return;
        }

        try {
            details.addAll(getDetails(bodyText, conversionContext));
        } catch (Exception e) {
            /*
               A failure to parse one details macro should not
               prevent the remaining macros of the page from being handled.
             */
            log.error(String.format("Unable to parse details in details macro\n%s", bodyText), e);
        }
    }

    private List<PairType> getDetails(String macroBodyXhtml, ConversionContext conversionContext) throws XMLStreamException, XhtmlException, IOException {
        List<PairType> pairTypes = new ArrayList<>();

        // we need a xhtml version with media/view format and a transformer to convert <![CDATA[]]> to xml escaped texts
        String viewXhtml = xhtmlContent.convertStorageToView(macroBodyXhtml, conversionContext);

        String xml = htmlToXmlConverter.convert(viewXhtml);

        // A single wrapping element gives the fragment one root before Tidy parses it.
        String macroBodyXhtmlCleaned = "<div>" + xml + "</div>";
        Document macroBodyDoc = getMacroBodyDocument(macroBodyXhtmlCleaned);
        // Only the first tbody in document order is read. Further tables in the body are ignored.
        Element tableElement = (Element) macroBodyDoc.selectSingleNode("//tbody");

        if (tableElement == null) {
            return pairTypes;
        }

        List<Element> rowElements = tableElement.elements("tr");
        if (rowElements == null) {
            return pairTypes;
        }

        return loadDetailPairsFromTableRows(rowElements, pairTypes);
    }

    /**
     * Retrieve detail headers and values. The table structure of the details
     * macro does not map neatly to key-value pairs:
     * <ul>
     * <li> a header row of <tt>th</tt>s may be given, followed by a row of values
     * <li> otherwise each row holds a key and a value, where the key may be a <tt>th</tt> or a <tt>td</tt>
     * <li> values may span multiple elements. In this case the child elements may be
     * text or tag-based, whose text needs to be added together.
     * For example: <tt><td><b>AI Blah</b>&nbsp;Blah</td></tt>.
     * </ul>
     */
    private List<PairType> loadDetailPairsFromTableRows(List<Element> rowElements, List<PairType> pairTypes) throws IOException {
        // for folks who set explicit headers, this flag will be true
        boolean firstRowIsThs = false;
        // headers and rows are in separate collections since headers may
        // start to be specified after the first row is found.
        List<Element> keyElements = Lists.newArrayList();
        List<Element> valueElements = Lists.newArrayList();

        for (Element rowElem : rowElements) {
            List<Element> tds = rowElem.elements("td");
            List<Element> ths = rowElem.elements("th");

            // A row with only th cells is a header row and replaces any keys gathered so far. A
            // row with neither th nor td is skipped.
            if (tds.isEmpty()) {
                // TODO: this assumes the ths apply to the entire table - not always true when not every detail has a heading
                if (!ths.isEmpty()) {
                    keyElements = Lists.newArrayList(ths);
                    firstRowIsThs = true;
                }
                continue;
            }

            // After a header row, the first row with td cells supplies all values. Later rows are
            // ignored.
            if (firstRowIsThs) {
                // There is already a header row and now there is a value row
                valueElements = Lists.newArrayList(tds);
                break;
            }

            // In a mixed row, the first th is the key and the first td is the value. Other cells
            // are ignored.
            if (!ths.isEmpty()) {
                keyElements.add(ths.get(0));
                valueElements.add(tds.get(0));
                continue;
            }

            // only the first two tds are used, the rest of the cols are ignored
            keyElements.add(tds.get(0));
            // A row with a single td gives a key whose value ends up as an empty string.
            valueElements.add(tds.size() > 1 ? tds.get(1) : null);
        }

        for (int i = 0; i < keyElements.size(); i++) {
            Element keyElement = keyElements.get(i);
            // A header with no matching value cell gets a null element, which resolves to "".
            Element valueElement = valueElements.size() > i ? valueElements.get(i) : null;

            // User links win over text. For example, links with data-username "ann" and "bob" give
            // "ann,bob".
            String value = makeUsers(valueElement);
            if (value == null)
                value = (getInnerText(valueElement));

            // Reached only when no text-only descendant was found, for example a cell holding just
            // an image. The serialized markup is then used.
            if (value == null)
                value = (getInnerHtml(valueElement));

            // Trims and strips one wrapping paragraph, so "<p>x</p>" becomes "x".
            if ((valueElement != null) && !valueElement.isTextOnly()) {
                value = value.trim();

                if (value.startsWith("<p>") && value.endsWith("</p>")) {
                    value = value.substring(3, value.length() - 4);
                }
            }

            pairTypes.add(new PairType(getInnerHtmlWithoutScriptTags(keyElement), value));
        }

        return pairTypes;
    }

    private String makeUsers(Element element) {
        if (element == null) {
            return null;
        }

        List<org.dom4j.Node> users = element.selectNodes(".//a[@data-username]");

        if ((users == null) || (users.size() == 0)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Links with an empty username are skipped. If none has one, null makes the caller fall
        // back to the cell text.
        for (org.dom4j.Node node : users) {
            final String userName = ((Element) node).attributeValue("data-username");
            if (TextUtils.stringSet(userName)) {
                if (!first) {
                    sb.append(",");
                }

                sb.append(userName);
                first = false;
            }
        }
        if (sb.length() > 0)
            return sb.toString();

        return null;
    }

    public List<PairType> getDetails() {
        return details;
    }

    private String getInnerHtml(Element element) throws IOException {
        return getInnerHtmlWithoutScriptTags(element, false);
    }

    /**
     * Returns the text content of the element without its markup.
     */
    private String getInnerHtmlWithoutScriptTags(Element element) throws IOException {
        return getInnerHtmlWithoutScriptTags(element, true);
    }

    /**
     * With stripping, only the text of each child node is joined. Without it, each node is written
     * out as markup. Text-only elements are HTML-escaped either way, so "a < b" becomes "a &lt;
     * b".
     */
    private String getInnerHtmlWithoutScriptTags(Element element, boolean stripScriptTags) throws IOException {
        if (element == null) {
            return "";
        }

        if (element.isTextOnly()) {
            return StringEscapeUtils.escapeHtml4(element.getText());
        } else {
            Writer stringWriter = new StringWriter();
            for (Iterator<Node> it = element.nodeIterator(); it.hasNext(); ) {
                final Node node = it.next();
                if (stripScriptTags) {
                    stringWriter.write(node.getStringValue());
                } else {
                    node.write(stringWriter);
                }
            }
            return stringWriter.toString();
        }
    }

    private String getInnerText(Element element) {
        if (element == null) {
            return "";
        }

        if (element.isTextOnly()) {
            return StringEscapeUtils.escapeHtml4(element.getText());
        } else {
            StringBuilder textResult = new StringBuilder();
            Stack<Node> elementsQueue = new Stack<Node>();

            elementsQueue.add(element);

            while (!elementsQueue.isEmpty()) {
                Node currentNode = elementsQueue.pop();

                if (currentNode.getNodeType() == Node.TEXT_NODE || currentNode.getNodeType() == Node.CDATA_SECTION_NODE
                        || currentNode.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                    textResult.append(currentNode.getText());
                } else if (currentNode instanceof Element) {
                    Element currentElement = (Element) currentNode;
                    if (currentElement.isTextOnly()) {
                        textResult.append(currentElement.getText());
                    } else {
                        // Child nodes are pushed in reverse so the first child is popped first, keeping
                        // document order.
                        elementsQueue.addAll(Lists.reverse(currentElement.content()));
                    }
                }
            }

            // Null rather than blank tells the caller to fall back to inner HTML.
            return StringUtils.isBlank(textResult.toString()) ? null : StringEscapeUtils.escapeHtml4(textResult.toString());
        }
    }

    /**
     * Create an <code>org.dom4j.Document</code> representation of the body section of the details macro.
     * <br>
     * The body is passed through JTidy to get as clean a representation as possible
     * before the Document is created, since the markup is not guaranteed to be well formed XML.
     *
     * @return a <code>org.dom4j.Document</code> representation of the macro body
     */
    private Document getMacroBodyDocument(String macroBodyXhtmlCleaned) {
        // Tidy's messages go to a buffer and are logged once, as a single warning, after parsing.
        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
        Tidy tidy = new Tidy();
        tidy.setQuiet(true);
        tidy.setErrout(new PrintWriter(errorStream));
        tidy.setInputEncoding(CHARSET_UTF8);

        try {
            // Encodes as UTF-8 to match the input encoding set on Tidy.
            return (new DOMReader()).read(tidy.parseDOM(new ByteArrayInputStream(macroBodyXhtmlCleaned.getBytes(CHARSET_UTF8)), null));
        } catch (UnsupportedEncodingException utf8NotSupported) {
            log.warn(String.format("Unable to read macro body content. Character set %s not supported.", CHARSET_UTF8), utf8NotSupported);
            // Every Java platform supports UTF-8, so this fallback to the default charset is not
            // expected to run.
            return (new DOMReader()).read(tidy.parseDOM(new ByteArrayInputStream(macroBodyXhtmlCleaned.getBytes()), null));
        } finally {
            // Runs on every path, so Tidy's warnings are logged even when parsing throws.
            if (log.isWarnEnabled()) {
                byte[] errorStreamContents = errorStream.toByteArray();
                if (errorStreamContents.length > 0) {
                    log.warn(String.format("There were some warnings parsing the specified HTML fragment\n%s", new String(errorStreamContents)));
                }
            }
        }
    }
}
