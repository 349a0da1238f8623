/*
 * Reads and writes one instance-wide string, the e-signatures credentials mode, under a fixed
 * Bandana key. The getter substitutes a default when nothing is stored, so callers such as the
 * profile action's permission check never receive null.
 */
package com.brineren.confluence.workflow.esignatures.configuration;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the e-signatures credentials mode as one global Bandana value in the Brineren context.
 */
public class ESignaturesConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ESignaturesConfigurationManager.class);
    private static final String CONFIG_ESIGNATURES_CREDENTIALS_KEY = "com.brineren.workflow.esignatures.credentials";
    private static final String DEFAULT_ESIGNATURES_CREDENTIALS = "confluence";
    private final BandanaManager bandanaManager;
    /**
     * Every read and write goes to this single global context, so the setting is shared by all
     * spaces and users.
     */
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public ESignaturesConfigurationManager(final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public String getESignaturesCredentials() {
        final String eSignaturesCredentials = (String) bandanaManager.getValue(bandanaContext, CONFIG_ESIGNATURES_CREDENTIALS_KEY);
        return eSignaturesCredentials != null ? eSignaturesCredentials : DEFAULT_ESIGNATURES_CREDENTIALS;
    }

    /**
     * Overwrites the single stored value, and the next getESignaturesCredentials call returns it.
     */
    public void setESignaturesCredentials(final String eSignaturesCredentials) {
        bandanaManager.setValue(bandanaContext, CONFIG_ESIGNATURES_CREDENTIALS_KEY,  eSignaturesCredentials);

        if (log.isDebugEnabled()) {
            log.debug("E-Signatures Credentials configuration saved : " + eSignaturesCredentials);
        }
    }
}
