/*
 * Lazily supplies a holder for the external PDF template service, which may be absent at run time.
 * On first demand it checks that the export API class can be loaded. Then Spring builds the
 * template factory bean, which is asked for a holder that is cached in a field. A missing API or a
 * failed creation logs the cause and leaves the field null, so the getter returns null and retries
 * later.
 */
package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultPdfTemplateExportIntegrationServiceAccessor implements PdfTemplateExportIntegrationServiceAccessor {
    private static final Logger log = LoggerFactory.getLogger(DefaultPdfTemplateExportIntegrationServiceAccessor.class);
    private final ApplicationContext applicationContext;
    /**
     * Stays null until a creation succeeds; set only by the init method.
     */
    private PdfTemplateExportIntegrationServiceHolder pdfTemplateExportIntegrationServiceHolder;

    public DefaultPdfTemplateExportIntegrationServiceAccessor(@ComponentImport ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private void initPdfTemplateExportIntegrationServiceHolder() {
        try {
            Class<?> pdfTemplateServiceClass = getPdfTemplateServiceClass();
            if (pdfTemplateServiceClass != null) {
                // The autowiring bean factory builds the factory so its dependencies are filled,
                // with the dependency check turned off.
                PdfTemplateExportIntegrationServiceFactory serviceFactory = (PdfTemplateExportIntegrationServiceFactory)this.applicationContext.getAutowireCapableBeanFactory().createBean(pdfTemplateServiceClass, 3, false);
                this.pdfTemplateExportIntegrationServiceHolder = serviceFactory.get();
            }
        } catch (Exception e) {
            log.error("Could not create pdfTemplateServiceHolder", e);
        }

    }

    private Class<?> getPdfTemplateServiceClass() {
        try {
            // Probes for the export service API class as a sign the external exporter is present.
            // Only then does it load the factory, which refers to that API. Any failure ends in an
            // info log and null.
            this.getClass().getClassLoader().loadClass("com.k15t.scroll.exporter.api.pdf.PdfExportService");
            return this.getClass().getClassLoader().loadClass("com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.PdfTemplateExportIntegrationServiceFactory");
        } catch (Exception e) {
            log.info("The necessary supplier class is unavailable.");
            return null;
        }
    }

    @Override
    public PdfTemplateExportIntegrationServiceHolder getPdfTemplateExportIntegrationServiceHolder() {
        // A null field means creation has not yet succeeded, so every call repeats the attempt
        // until one works.
        if (this.pdfTemplateExportIntegrationServiceHolder == null) {
            this.initPdfTemplateExportIntegrationServiceHolder();
        }

        return this.pdfTemplateExportIntegrationServiceHolder;
    }
}
