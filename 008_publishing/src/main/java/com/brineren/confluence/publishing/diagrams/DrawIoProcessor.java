/*
 * Rewrites the page links inside a drawio diagram attachment so they point into the destination
 * space, producing a new copy of the attachment's XML. processGraphLinks streams the attachment
 * through StAX and copies each event. For each diagram element it replaces the element's text with
 * a rewritten graph. That text is decoded and inflated, passed to DrawIoXmlTransformer for the
 * link rewrite, then deflated and encoded again by the reverse steps. Caught failures are logged
 * and surface as a null result rather than an exception.
 */
package com.brineren.confluence.publishing.diagrams;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.utils.CompressionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrawIoProcessor implements DiagramProcessor
{
    private static final Logger log = LoggerFactory.getLogger( DrawIoProcessor.class );
    public static final String DRAW_IO_PLUGIN_KEY = "com.mxgraph.confluence.plugins.diagramly";
    public static final String DRAWIO_MACRO_NAME = "drawio";
    public static final String DRAWIO_ATTACHMENT_NAME = "diagramName";
  /**
   * Passed together with DRAWIO_ATTACHMENT_NAME as parameter names to the six-argument
   * setAttachmentMacroVersion.
   */
  private final String DRAWIO_ATTACHMENT_VERSION_NAME = "revision";
  /**
   * Compared case-insensitively with element local names, so both diagram and Diagram start the
   * rewrite.
   */
  private final String DIAGRAM_LABEL = "diagram";
  private final AttachmentManager attachmentManager;
  private final PageManager pageManager;
  private final DarkFeaturesManager featuresManager;
    private final InternalPublishingManager internalPublishingManager;
    public static final String DRAW_IO_TAG = "ac:name=\"drawio\"";

  public DrawIoProcessor( AttachmentManager attachmentManager, PageManager pageManager, DarkFeaturesManager featuresManager,
                          InternalPublishingManager publishingManager )
  {
    this.attachmentManager = attachmentManager;
    this.pageManager = pageManager;
    this.featuresManager = featuresManager;
      this.internalPublishingManager = publishingManager;
  }

  @Override
    public ByteArrayOutputStream processGraphLinks( Attachment attachment, AbstractPage destination )
  {
        // Checked before the stream is opened, so a null destination throws instead of returning
        // null like the errors caught below.
        Validate.notNull( destination, "Destination page cannot be null" );
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try ( InputStream attachmentData = attachmentManager.getAttachmentData( attachment ) )
    {
        XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter( result  );
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
        // Coalescing delivers the whole text of a diagram element as one Characters event, which
        // handleDrawIoDiagram needs to decode the complete compressed graph.
        factory.setProperty( XMLInputFactory.IS_COALESCING, true );
      XMLEventReader xmlEventReader = factory.createXMLEventReader( attachmentData );
      while ( xmlEventReader.hasNext() )
      {
          XMLEvent xmlEvent;
          XMLEvent event = xmlEventReader.nextEvent();
        //Skip the document start event
        if ( event.getEventType() == XMLStreamConstants.START_DOCUMENT)
        {
            // The document-start event itself is not written; the event after it is read here and
            // written below unchanged, without the diagram check.
            xmlEvent = xmlEventReader.nextEvent();
        }
          else if ( event.getEventType() == XMLEvent.START_ELEMENT )
        {
          StartElement startElement = event.asStartElement();
          String qName = startElement.getName().getLocalPart();
          if ( qName.equalsIgnoreCase( DIAGRAM_LABEL) )
          {
            // The diagram start tag is written here because xmlEvent now moves on to the following
            // event, which the shared writer.add below emits after any rewrite.
            writer.add( event );
            xmlEvent = xmlEventReader.nextEvent();
            xmlEvent = this.handleDrawIoDiagram( destination, xmlEvent );
          }
          else
          {
            xmlEvent = event;
          }
        }
        else
        {
          xmlEvent = event;
        }
          writer.add( xmlEvent );
      }
        writer.flush();
        return  result;
    }
      catch ( IOException | XMLStreamException | IllegalArgumentException e)
    {
        log.error( "Error when processing drawIo attachment to page {} ", destination, e );
        return null;
    }
  }

  @Override
    public void setAttachmentMacroVersion( AbstractPage source, AbstractPage destination, MacroDefinition macroDefinition, AttachmentManager attachmentManager )
  {
      // Supplies the drawio macro's parameter names for the attachment name and revision to the
      // six-argument overload.
      setAttachmentMacroVersion( source, destination, DRAWIO_ATTACHMENT_NAME, DRAWIO_ATTACHMENT_VERSION_NAME, macroDefinition, attachmentManager );
  }

    /**
     * Reverses encodeDrawIoGraphFromXml: decodes the text to bytes, inflates them to the
     * URL-encoded string, then URL-decodes that to the graph XML.
     */
    private String decodeDrawIoGraphFomString( String deflatedXml ) throws IOException
    {
        CompressionUtils compressionUtils = new CompressionUtils();
        byte[] decode = compressionUtils.decode( deflatedXml );
        String urlEncodedXml = compressionUtils.inflate( decode );
        return URLDecoder.decode( urlEncodedXml, CompressionUtils.CHARSET_FOR_URL_ENCODING );
    }

    /**
     * Apply transformations to the xml string so it matches what is expected by DrawIo:
     * - URL Encode it, replacing + with %20 and unescaping some characters.
     * - Deflate and encode it.
     * @param inflatedXml The inflated string containing the drawIo graph.
     * @return The encoded string to be injected in the draw Io graph.
     * @throws UnsupportedEncodingException If the encoding is not supported.
     */
    private String encodeDrawIoGraphFromXml( String inflatedXml ) throws UnsupportedEncodingException
    {
        CompressionUtils compressionUtils = new CompressionUtils();
        // Undoes URLEncoder's differences from JavaScript encodeURIComponent: "a b!(x)" first
        // becomes "a+b%21%28x%29" and then "a%20b!(x)".
        String urlEncodedXml =  URLEncoder.encode( inflatedXml, CompressionUtils.CHARSET_FOR_URL_ENCODING )
                .replaceAll( "\\+", "%20" )
                .replaceAll( "\\%21", "!" )
                .replaceAll( "\\%27", "'" )
                .replaceAll( "\\%28", "(" )
                .replaceAll( "\\%29", ")" )
                .replaceAll( "\\%7E", "~" );
        byte[] deflate = compressionUtils.deflate( urlEncodedXml );
        byte[] base64EncodedXml = compressionUtils.encode( deflate );
        return  new String(base64EncodedXml, CompressionUtils.DEFAULT_CHARSET );
    }

    private XMLEvent handleDrawIoDiagram( AbstractPage destination, XMLEvent xmlEvent ) throws IOException
    {
        // Only a text event is rewritten; an empty diagram element delivers its end tag here,
        // which is returned untouched.
        if ( xmlEvent.getEventType() == XMLStreamConstants.CHARACTERS )
        {
            // A new transformer is built per diagram; it holds only the two managers, so no state
            // carries over between diagrams.
            DrawIoXmlTransformer drawIoXmlTransformer = new DrawIoXmlTransformer( pageManager, internalPublishingManager );
            String deflatedXml = xmlEvent.asCharacters().getData();
            String drawIoXml = this.decodeDrawIoGraphFomString( deflatedXml );
            String updatedXml = drawIoXmlTransformer.updateLinksToDestinationSpace( drawIoXml, destination );
            String elementText = encodeDrawIoGraphFromXml( updatedXml );
            // The new text event replaces the original, so the writer emits the re-encoded graph
            // between the diagram tags.
            return generateCharacterEvent( elementText );
        }
        return xmlEvent;
    }

    private Characters generateCharacterEvent(String elementText)
    {
        XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
        return xmlEventFactory.createCharacters( elementText );
    }
}
