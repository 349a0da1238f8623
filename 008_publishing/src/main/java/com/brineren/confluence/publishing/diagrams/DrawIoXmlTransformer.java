/*
 * Rewrites page links found in the attributes of a drawio graph's XML so they target pages in a
 * destination space. updateLinksToDestinationSpace streams the XML through StAX and hands each
 * event to processElement. processElement finds attributes containing a pageId and rebuilds the
 * start element with new values. For each such attribute the id is mapped through
 * InternalPublishingManager to its published copy in the destination space, or else to a display
 * path built from the title. The matching viewpage link text is then swapped for that URL, and
 * parse errors return the input unchanged.
 */
package com.brineren.confluence.publishing.diagrams;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.utils.CompressionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DrawIoXmlTransformer
{
    private static final Logger log = LoggerFactory.getLogger( DrawIoXmlTransformer.class );
    private final PageManager pageManager;
    private final InternalPublishingManager internalPublishingManager;

    DrawIoXmlTransformer(PageManager pageManager, InternalPublishingManager internalPublishingManager)
    {
        this.pageManager = pageManager;
        this.internalPublishingManager = internalPublishingManager;
    }

    /**
     * Parses a drawIo graph xml and rewrites the page links in its attributes so they point to the destination space.
     * @param drawIoXml The xml to parse.
     * @param destinationPage The destination page.
     * @return The same xml document with the page links updated, or the original xml if it cannot be parsed.
     */
    String updateLinksToDestinationSpace( String drawIoXml, AbstractPage destinationPage)
    {
        // Validate.notBlank throws IllegalArgumentException for an empty or whitespace graph and
        // NullPointerException for null.
        Validate.notBlank( drawIoXml, "Draw Io xml String cannot be null");
        Validate.notNull( destinationPage, "Published space key cannot be null" );
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
      InputStream stream = new ByteArrayInputStream( drawIoXml.getBytes( CompressionUtils.DEFAULT_CHARSET ) );
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      try
    {
      XMLEventReader xmlEventReader = factory.createXMLEventReader( stream );
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter( result  );
      while ( xmlEventReader.hasNext() )
      {
        XMLEvent xmlEvent;
        XMLEvent event = xmlEventReader.nextEvent();
          //Skip the document start event
            if ( event.getEventType() != XMLStreamConstants.START_DOCUMENT)
            {
                xmlEvent = this.processElement( destinationPage, event );
                writer.add( xmlEvent );
            }
        }
        writer.flush();
    }
      catch ( XMLStreamException e )
    {
        log.error( "Cannot process  xGraph xml {}", drawIoXml, e );
        // On a parse error the whole input is returned as is, and anything already written to
        // result is discarded.
        return drawIoXml;
    }
      return new String( result.toByteArray(), CompressionUtils.DEFAULT_CHARSET );
  }

    private XMLEvent processElement( AbstractPage destinationPage, XMLEvent xmlEvent )
    {
        // Requires at least one digit, so an attribute holding only "pageId=" is left as is.
        Pattern idPattern = Pattern.compile( "pageId=[0-9]+" );
        Optional<XMLEvent> updatedStartElement = Optional.empty();
        Map<QName,String> updatedAttributeMap = new HashMap<>(  );
        if ( xmlEvent.getEventType() == XMLEvent.START_ELEMENT )
        {
          StartElement startElement = xmlEvent.asStartElement();
          Iterator<Attribute> attributes = startElement.getAttributes();
          while ( attributes.hasNext() )
          {
            Attribute currentAttribute = attributes.next();
            String data = currentAttribute.getValue();
            Matcher matcher  = idPattern.matcher( data );
            if ( matcher.find() )
            {
              String updatedLink = this.updatePageLink( destinationPage, currentAttribute);
              // Keyed by attribute QName, the same key updateStartElement uses to look values up.
              updatedAttributeMap.put( currentAttribute.getName(), updatedLink );
            }
          }
            if ( !updatedAttributeMap.isEmpty() )
            {
                updatedStartElement = Optional.of( updateStartElement( startElement, updatedAttributeMap ) );
            }
        }
        // Non-start events and start elements without a matching attribute pass through as the
        // same object.
        return updatedStartElement.orElse( xmlEvent );
    }

    private String updatePageLink( AbstractPage destinationPage, Attribute attribute )
    {
        // processElement calls this only for values matching pageId plus digits, which are never
        // blank; a null return would keep the original attribute in updateStartElement.
        if (StringUtils.isBlank( attribute.getValue() ) )
        {
            return null;
        }
        Optional<Long> pageId = extractPageIdFromString( attribute.getValue() );
        String destinationUrl = "";
        if ( pageId.isPresent() )
        {

            Page page = pageManager.getPage( pageId.get() );
            // A result of 0 is treated as meaning no published copy exists in the destination
            // space.
            long publishedPageId = internalPublishingManager.getPublishedPageId( page, destinationPage.getSpaceKey() );
            if ( publishedPageId != 0)
            {
                // If the published id no longer loads a page, the URL stays empty.
                Optional<Page> publishedPage = Optional.ofNullable(pageManager.getPage( publishedPageId ));
                destinationUrl = publishedPage.map( AbstractPage::getUrlPath ).orElse( "" );
            }
            else if (  page != null && StringUtils.contains( page.getUrlPath(), "display") )
            {
                try
                {
                    destinationUrl = "/display/" + destinationPage.getSpaceKey() + "/" + URLEncoder.encode( page.getTitle(), StandardCharsets.UTF_8 );
                }
                catch ( NullPointerException ex)
                {
                    log.warn( "Could not generate destination page link destination page {} , generated page {}", destinationPage, page );
                }
            }
        }
        return this.replaceLink( destinationUrl, attribute.getValue() );
    }

    /**
     * Rebuilds the start element with the same name, namespaces and attribute order, substituting
     * only attributes that have a non-blank new value.
     */
    private StartElement updateStartElement(StartElement startElement, Map<QName, String> updatedAttributeMap)
    {
        XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
        List<Attribute> list = new ArrayList<Attribute>(  );
        Iterator startElementAttributes = startElement.getAttributes();
        while ( startElementAttributes.hasNext() )
        {
            Attribute elementAttribute = (Attribute) startElementAttributes.next();
            String updatedLink = updatedAttributeMap.get( elementAttribute.getName() );
            if ( StringUtils.isNotBlank( updatedLink ) )
            {
                Attribute updatedAttribute = xmlEventFactory.createAttribute( elementAttribute.getName(), updatedLink );
                list.add( updatedAttribute   );
            }
            else
            {
                list.add( elementAttribute );
            }
        }
        return xmlEventFactory.createStartElement( startElement.getName(), list.iterator(), startElement.getNamespaces() );
    }

    private String replaceLink(String replacement, String attributeTextValue)
    {
        // Matches "/pages/viewpage.action?pageId=123" or "viewpage.action?pageId=123" with an
        // optional leading slash; every occurrence gets the same replacement, though only the
        // first id was looked up.
        return StringUtils.replacePattern( attributeTextValue, "\\/pages.\\w+.\\w+\\?\\w+=[0-9]+|\\/?viewpage.\\w+.\\w+\\?\\w+=[0-9]+" , replacement );
    }

    private Optional<Long> extractPageIdFromString(String attributeTexValue)
    {
        // Only the first pageId in the value is used; "pageId=" with no digits, or a number beyond
        // Long range, fails parseLong and gives an empty Optional.
        Pattern idPattern = Pattern.compile( "pageId=([0-9]*)" );
        Matcher matcher  = idPattern.matcher( attributeTexValue );
        String idAsString = "";
        if ( matcher.find() )
        {
             idAsString = matcher.group( 1 );
        }
        Long pageId = null;
        try
        {
            pageId = Long.parseLong( idAsString );
        }
        catch ( NumberFormatException e)
        {
            log.warn( "Could not convert string  {} to Long ", idAsString, e );
        }
        return Optional.ofNullable( pageId );
    }
}
