/*
 * Turns a Confluence page or blog post into a PDF file and reports whether the snapshot feature is
 * switched on. The constructor gives the PDF converter a file name generator. createPdfForPage
 * builds an intermediate XHTML DOM with the XHTML builder. It then passes that DOM to the
 * converter, together with a file name made from the space key and the title, and returns the file
 * the converter writes. At debug level the time of each stage is logged, and runs slower than the
 * threshold are logged at warn level.
 */
package com.brineren.confluence.snapshots.export;

import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.impl.ConfluenceTempDirExportFileNameGenerator;
import com.atlassian.confluence.importexport.impl.ExportFileNameGenerator;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.ContentNode;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.extra.flyingpdf.FlyingSaucerXmlToPdfConverter;
import com.brineren.confluence.extra.flyingpdf.XmlToPdfConverter;
import com.brineren.confluence.extra.flyingpdf.html.XhtmlBuilder;
import com.brineren.confluence.workflow.ConfluenceVersionChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class DefaultSnapshotExporterService implements SnapshotExporterService {
    private static final Logger log = Logger.getLogger(DefaultSnapshotExporterService.class);
    /**
     * Total generation time in milliseconds above which a warning is logged: a run of 5001 ms
     * warns, but one of exactly 5000 ms does not.
     */
    private static final long GENERATION_WARNING_THRESHOLD = 5_000L;
    private final DarkFeatureManager darkFeatureManager;
    private final XhtmlBuilder intermediateHtmlBuilder;
    private final XmlToPdfConverter flyingPdfDocumentConverter;
    private final int buildNumber;

    /**
     * The converter must be a FlyingSaucerXmlToPdfConverter, because the constructor casts it to
     * set the name generator; any other implementation makes construction throw
     * ClassCastException. The build number string must also parse as an int, or Integer.parseInt
     * throws NumberFormatException.
     */
    @SuppressWarnings("deprecation")
    public DefaultSnapshotExporterService(DarkFeatureManager darkFeatureManager, BootstrapManager bootstrapManager, XhtmlBuilder intermediateHtmlBuilder, XmlToPdfConverter flyingPdfDocumentConverter) {
        this.darkFeatureManager = darkFeatureManager;
        this.intermediateHtmlBuilder = intermediateHtmlBuilder;
        this.flyingPdfDocumentConverter = flyingPdfDocumentConverter;
        this.buildNumber = Integer.parseInt(bootstrapManager.getBuildNumber());

        // exported PDF files are named and placed in Confluence's temp directory
        ExportFileNameGenerator exportFileNameGenerator = new ConfluenceTempDirExportFileNameGenerator(
                (BootstrapManager) BootstrapUtils.getBootstrapManager(), "pdfexport", "pdf",
                "{0,date,yyyyMMdd}",
                "{1,time,ddMMyy-HHmm}");
        ((FlyingSaucerXmlToPdfConverter) flyingPdfDocumentConverter).setPdfExportFileNameGenerator(exportFileNameGenerator);

    }

    @Override public boolean isSnapshotEnabled() {
        // Both conditions must hold: the dark feature must be on for all users, not just some, and
        // the version check must pass.
        return darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.snapshots") && ConfluenceVersionChecker.isConfluence66OrLater();
    }

    @Override public File createPdfForPage(AbstractPage page, String contextPath) throws ImportExportException {
        // The three slots hold the start time, the time the XHTML was built (recorded only when
        // debug logging is on) and the time the PDF was written.
        Instant[] milestones = new Instant[3];
        milestones[0] = Instant.now();
        Document xhtml;
        // A Page is wrapped as the single root of a new ContentTree, so the tree-based builder
        // renders just that page. Blog posts use their own builder overload, and any other
        // AbstractPage subtype is rejected before any work is done.
        if (page instanceof Page) {
            ContentTree tree = new ContentTree();
            tree.addRootNode(new ContentNode((Page) page));
            xhtml = intermediateHtmlBuilder.buildHtml(tree, page.getSpace(), false);
        } else if (page instanceof BlogPost) {
            xhtml = intermediateHtmlBuilder.buildHtml((BlogPost) page, false);
        } else {
            throw new IllegalArgumentException("Only pages and blog post are supported");
        }

        // Serializing the whole DOM is costly, so it happens only under debug logging; a
        // serialization failure is logged and does not stop the export.
        if(log.isDebugEnabled()){
            milestones[1] = Instant.now();
            try {
                log.debug("XHTML got from the content:\n" +getDocumentContents(xhtml));
            } catch (TransformerException ex){
                log.debug("Error getting content from Document", ex);
            }
        }
        
        /*
        PDF file is generated using the real page title as name.
        If the page title is missing => We use the pageId instead
        */
        File pdf;
        String spaceKey = getSpaceKeyForExportFileName(page.getSpaceKey());
        try {
            // Whitespace is stripped from the title, so space key DOC with title Release Notes
            // gives DOC-ReleaseNotes; a null title falls back to the id, as in DOC-12345.
            String filename = spaceKey + "-" + (page.getTitle() == null ? page.getId() : page.getTitle().replaceAll("\\s", ""));
            // A title the platform judges unsafe for the filesystem is replaced by the id-based
            // name before any conversion is tried.
            if (!GeneralUtil.isSafeTitleForFilesystem(filename)) {
                filename = spaceKey + "-" + page.getId();
            }
            pdf = flyingPdfDocumentConverter.convertXhtmlToPdf(filename, xhtml, contextPath);
            milestones[2] = Instant.now();
            long difference = Duration.between(milestones[0], milestones[2]).toMillis();
            if (log.isDebugEnabled()) {
                log.debug("Generated PDF file from XHTML >> " + pdf);
                log.debug("  * Init " + milestones[0]);
                log.debug("  * XHtml retrieved " + milestones[1] + " > " + Duration.between(milestones[0], milestones[1]).toMillis() + " ms");
                log.debug("  * Pdf generated " + milestones[2] + " > " + Duration.between(milestones[1], milestones[2]).toMillis() + " ms");
                log.debug("    -> Total " + difference + " ms");
            }
            if (log.isEnabledFor(Level.WARN) && difference > GENERATION_WARNING_THRESHOLD) {
                log.warn("Generating PDF (" + pdf + ") took longer than expected > " + difference + " ms");
            }
        } catch (ImportExportException e) {
            // the title-based file could not be created: retry with an id-based name
            if (e.getCause() instanceof FileNotFoundException) {
                // Only a FileNotFoundException cause triggers this retry. The retry is neither
                // timed nor logged, and a second failure propagates to the caller.
                String filename = spaceKey + "-" + page.getId();
                pdf = flyingPdfDocumentConverter.convertXhtmlToPdf(filename, xhtml, contextPath);
            } else {
                throw e;
            }
        }
        return pdf;
    }

    /**
     * Returns the key unchanged unless it starts with a tilde, in which case only that first
     * character is removed; for example, ~abc becomes abc.
     */
    private String getSpaceKeyForExportFileName(String spaceKey) {
        if(spaceKey.startsWith("~")){
            spaceKey = spaceKey.substring(1);
        }

        return spaceKey;
    }
    /**
     * Uses an identity Transformer, with no stylesheet, to write the DOM to a string; it is called
     * only for debug output.
     */
    private String getDocumentContents(Document xhtml) throws TransformerException {
        DOMSource domSource = new DOMSource(xhtml);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        return writer.toString();
    }
}
