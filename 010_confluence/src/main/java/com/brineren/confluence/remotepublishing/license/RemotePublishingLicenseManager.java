package com.brineren.confluence.remotepublishing.license;

import org.springframework.stereotype.Component;

/**
 * The licence of the remote publishing app. The space configuration screen is handed it; no job
 * checks it.
 */
@Component("licenseManager")
public class RemotePublishingLicenseManager {
}
