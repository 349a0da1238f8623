/*
 * Lazily supplies a holder for the external PDF export service, which may be absent at run time.
 * On first demand it checks that the export API class can be loaded. Then Spring builds the
 * factory bean, which is asked for a holder that is cached in a field. If the API is missing or
 * creation throws, the getter returns null and tries again on the next call.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultPdfExportServiceAccessor implements PdfExportServiceAccessor {
    private static final Logger log = LoggerFactory.getLogger(DefaultPdfExportServiceAccessor.class);
    private final ApplicationContext applicationContext;
    /**
     * Stays null until a creation succeeds.
     */
    private PdfExportServiceHolder pdfExportServiceHolder;

    public DefaultPdfExportServiceAccessor(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void initPdfExportServiceHolder() {
        try {
            Class<?> pdfExportServiceClass = getPdfExportServiceClass();
            if (pdfExportServiceClass != null) {
                // The autowiring bean factory builds the factory so its dependencies are filled,
                // with the dependency check turned off.
                PdfExportServiceFactory pdfExportServiceFactory = (PdfExportServiceFactory)this.applicationContext.getAutowireCapableBeanFactory().createBean(pdfExportServiceClass, 3, false);
                this.pdfExportServiceHolder = pdfExportServiceFactory.get();
            }
        } catch (Exception e) {
            log.error("Could not create PdfExportServiceHolder", e);
        }

    }

    private Class<?> getPdfExportServiceClass() {
        try {
            // Loading the API class first turns its absence into a caught exception and a null
            // result, before the factory class that refers to that API is loaded.
            this.getClass().getClassLoader().loadClass("com.k15t.scroll.exporter.api.pdf.PdfExportService");
            return this.getClass().getClassLoader().loadClass("com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfExportServiceFactory");
        } catch (Exception e) {
            log.info("The necessary supplier class is unavailable.");
            return null;
        }
    }

    @Override
    public PdfExportServiceHolder getPdfExportServiceHolder() {
        // A null field means creation has not yet succeeded, so every call repeats the attempt
        // until one works.
        if (this.pdfExportServiceHolder == null) {
            this.initPdfExportServiceHolder();
        }

        return this.pdfExportServiceHolder;
    }
}
